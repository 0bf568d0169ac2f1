package ixlavik.utils

val DefaultSearchConfig = SearchConfig()

fun String.containsFunction(): (Char) -> Boolean {
    return when {
        isEmpty() -> {
            { false }
        }

        length == 1 -> {
            val c = get(0)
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
        for (i in 1..max) {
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
