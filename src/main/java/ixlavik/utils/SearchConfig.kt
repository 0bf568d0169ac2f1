/*
 * Holds search tuning options with defaults, so callers set only what differs, e.g.
 * SearchConfig(includeAcronyms = true).
 */
package ixlavik.utils

data class SearchConfig(
    val includeAcronyms: Boolean = false,
    val alternateAcronymTerms: Map<String, String> = emptyMap(),
    val wholeTermScore: Int = 100_000,
    val acronymScore: Int = 1_000,
    val earlierTermsPreferenceFactor: Int = 50,
    val shorterTermsPreferenceFactor: Int = 1,
)
