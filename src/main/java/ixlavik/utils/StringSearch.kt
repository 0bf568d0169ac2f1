package ixlavik.utils

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

val DefaultSearchConfig = SearchConfig()

fun String.containsFunction(): (Char) -> Boolean {
    return when {
        isEmpty() -> {
            { false }
        }

        length == 1 -> {
            val c = get(0);
            { it == c }
        }

        // Very short strings are scanned with indexOf, which avoids building a set.
        length < 5 -> {
            { indexOf(it) >= 0 }
        }

        else -> {
            toCharArray().toSet()::contains
        }
    }
}

private fun List<Char>.joinToStringUsing(buffer: CharArray): String {
    // The shared buffer is reused when the list fits in it; otherwise a new array of the right
    // size is allocated.
    val result = if (this.size <= buffer.size) buffer else CharArray(size)

    forEachIndexed { index, c -> result[index] = c }

    return result.concatToString(endIndex = size)
}

private fun String.subsequences(minLength: Int): Sequence<String> {
    // With 32 characters, 1 shl length overflows an Int, so the length has to stay below that.
    require(length <= 32) { "String length should be less then 32" }

    return sequence {
        val array = CharArray(length)
        val max = 1 shl length
        // Each set bit of i selects a character of the string
        for (i in 1 until max) {
            if (i.countOneBits() < minLength)
                continue

            var ri = 0
            for (j in 0 until length) {
                if ((i and (1 shl j)) != 0) {
                    array[ri] = get(j)
                    ri++
                }
            }
            yield(array.concatToString(endIndex = ri))
        }
    }
}

private inline fun String.splitToTerms(
    isDelimiter: (Char) -> Boolean,
    isFiltered: (Char) -> Boolean,
): List<String> = buildList {
    val string = this@splitToTerms

    var start = 0
    for (end in 0..string.length) {
        if (end == string.length || isDelimiter(string[end])) {
            if (end > start) {
                val term = string.substring(start, end).filter { !isFiltered(it) }
                if (term.isNotBlank())
                    add(term)
            }
            // Delimiters are never part of a term, and blank or all-filtered terms are dropped.
            start = end + 1
        }
    }
}

/**
 * Provides fast string prefix search, including partial matching of acronyms. Types of supported
 * matches (along with example):
 *
 * * Acronyms: "ca" matches "Captain America"
 * * Partial matching of all words: "Square Ga" matches "Madison Square Garden"
 */

class StringSearch<T>(
    private val minCharacters: Int = 1, // Minimal number of significant characters a query should have
    private val isCaseSensitive: Boolean = false, // If true, matching is case sensitive
    /**
     * Comparison used to sort search results after score. If null, results with same score
     * are unsorted.
     */
    private val suggestionComparator: Comparator<in T>? = null,
    /**
     * Predicate to determine if char is delimiting separate terms in searched string.
     */
    private val isTermDelimiter: (Char) -> Boolean = { it == ' ' },
    /**
     * Predicate to specify which characters should be filtered out. Filtered out characters are
     * not included in searched strings, and their presence in queries is ignored. Typically it's
     * a good thing to filter all non-alphanumeric characters, or at least punctuation signs.
     */
    private val isFiltered: (Char) -> Boolean = { false }
) {
    private val searchTrie = SearchTrie<SearchItem<T>>()
    private val charArrayBuffer = CharArray(20)

    /**
     * Adds searchable item to search database.
     * @param item Item which will be returned in search results.
     * @param text Text by which the item is searched.
     * @return Instance of AddedItem, which you can save to remove the item later.
     */
    fun addItem(
        item: T,
        text: String,
        config: SearchConfig = DefaultSearchConfig
    ): AddedItem {
        val searchText = if (isCaseSensitive) text else text.lowercase()
        val terms = searchText.splitToTerms(isTermDelimiter, isFiltered)
        val searchItemsAndTerms = mutableListOf<Pair<SearchItem<T>, String>>()

        terms.forEachIndexed { index, term ->
            val score = config.wholeTermScore -
                        config.earlierTermsPreferenceFactor * index +
                        -config.shorterTermsPreferenceFactor * term.length
            addSearchItem(
                searchItemsAndTerms,
                searchItem = SearchItem(item, score),
                term = term
            )
        }
        // Single-term texts get no acronym, since its one letter would duplicate a prefix of the
        // whole term.
        if (config.includeAcronyms && terms.size > 1) {
            // An alternate term contributes its own first letter right after the term it replaces,
            // so both letters appear in the acronym and subsequences can pick either.
            val acronymChars = terms.flatMap {
                config.alternateAcronymTerms[it]?.let { alt -> sequenceOf(it, alt) }
                    ?: sequenceOf(it)
            }.map { it.first() }
            val acronym = acronymChars.joinToStringUsing(charArrayBuffer)
            val acronymItem =
                SearchItem(item, config.acronymScore)
            // Every subsequence of the acronym is indexed, so "ca" also matches "Captain Marvel
            // America"; entries grow quickly with the number of terms.
            acronym.subsequences(minCharacters).forEach {
                addSearchItem(
                    searchItemsAndTerms = searchItemsAndTerms,
                    searchItem = acronymItem,
                    term = it
                )
            }
        }
        // Every (item, term) pair added to the trie is recorded here so remove() can undo exactly
        // these insertions.
        return AddedItemImpl(searchItemsAndTerms)
    }

    private fun addSearchItem(
        searchItemsAndTerms: MutableList<Pair<SearchItem<T>, String>>,
        searchItem: SearchItem<T>,
        term: String
    ) {
        searchTrie.add(searchItem, term)
        searchItemsAndTerms.add(Pair(searchItem, term))
    }

    /**
     * Returns search results for specified query in descending order of score.
     * If the query does not have at least as many significant characters as specified in
     * configuration, null will be returned.
     */
    suspend fun query(query: String): List<T>? {
        val searchQuery = if (isCaseSensitive) query else query.lowercase()
        val significantCharacters = searchQuery.count { !isTermDelimiter(it) && !isFiltered(it) }

        // Queries whose only characters are delimiters or filtered characters count zero
        // significant characters, so with the default minimum of 1 they return null rather than an
        // empty list.
        if (significantCharacters < minCharacters) return null

        val terms = searchQuery.splitToTerms(isTermDelimiter, isFiltered)
        // Without a comparator, ties are ordered by hash code, which keeps the order deterministic
        // but not meaningful.
        val searchResultComparator = if (suggestionComparator == null) {
            compareBy<Map.Entry<T, Int>> { it.key.hashCode() }
        } else {
            Comparator<Map.Entry<T, Int>> { entry1, entry2 ->
                suggestionComparator.compare(entry1.key, entry2.key)
            }
        }

        val termMatches =  terms.map { term ->
            currentCoroutineContext().ensureActive()
            searchTrie.search(term)
        }

        return termMatches
            .map { matches ->
                currentCoroutineContext().ensureActive()
                // Within one query term, an item that matches through several indexed terms or
                // acronym subsequences counts once, with its best score.
                matches
                    .groupBy { it.key }
                    .mapValues { it.value.maxOf { it.score } }
                    .entries
            }
            .also { currentCoroutineContext().ensureActive() }
            .flatten()
            .also { currentCoroutineContext().ensureActive() }
            .groupBy { it.key }
            .also { currentCoroutineContext().ensureActive() }
            .filterValues { it.size == terms.size }
            .also { currentCoroutineContext().ensureActive() }
            .mapValues { it.value.sumOf { it.value } }
            .also { currentCoroutineContext().ensureActive() }
            .entries.sortedWith(
                compareByDescending<Map.Entry<T, Int>> { it.value }
                    .then(searchResultComparator)
            ).also { currentCoroutineContext().ensureActive() }
            .map { it.key }
    }

    interface AddedItem {
        fun remove()
    }

    private inner class AddedItemImpl(
        val searchItemsAndTerms: List<Pair<SearchItem<T>, String>>
    ) : AddedItem {
        private var removed = false

        override fun remove() {
            // Removing twice would try to delete trie entries that are already gone, so it is
            // rejected.
            if (removed) throw IllegalStateException("Item has already been removed")

            searchItemsAndTerms.forEach { (searchItem, term) ->
                searchTrie.remove(searchItem, term)
            }
            removed = true
        }
    }
}

/**
 * An item found through one of its terms, with the score of that match.
 */
data class SearchItem<T>(val key: T, val score: Int)
