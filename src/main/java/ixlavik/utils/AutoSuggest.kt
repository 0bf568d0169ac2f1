package ixlavik.utils

/**
 * Returns the suggestions for a query; null when the query is too short to suggest anything.
 */
typealias AutoSuggest<T> = suspend (query: String) -> List<T>?

fun <T> AutoSuggest(suggest: suspend (query: String) -> List<T>?): AutoSuggest<T> = suggest

/**
 * The suggestions of this followed by those of [other].
 */
operator fun <T> AutoSuggest<T>.plus(other: AutoSuggest<T>): suspend (String) -> List<T> =
    { query -> this(query).orEmpty() + other(query).orEmpty() }

/**
 * Suggests [items] for a blank query, and otherwise what this suggests.
 */
fun <T> AutoSuggest<T>.onEmptyQueryReturn(items: () -> List<T>): suspend (String) -> List<T> =
    { query -> if (query.isBlank()) items() else this(query).orEmpty() }

/**
 * The suggestions of this that [predicate] accepts.
 */
fun <T> AutoSuggest<T>.filterResults(predicate: (T) -> Boolean): suspend (String) -> List<T> =
    { query -> this(query).orEmpty().filter(predicate) }
