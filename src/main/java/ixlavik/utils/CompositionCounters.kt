/*
 * Counts recompositions for each string tag. Recomposed reaches the counters only when an instance
 * is provided through LocalCompositionCounters.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable

class CompositionCounters {
    private class Counter(var value: Int = 0)

    private val counterByTag = mutableMapOf<String, Counter>()

    fun recomposed(tag: String) {
        val counter = counterByTag.getOrPut(tag, ::Counter)
        counter.value++
    }

    /**
     * Tags never recorded, or cleared by reset, read as zero.
     */
    fun get(tag: String) = counterByTag[tag]?.value ?: 0

    fun reset() { counterByTag.clear() }

    companion object {
        @Composable
        inline fun Recomposed(tag: String) {
            LocalCompositionCounters.current?.recomposed(tag)
        }
    }
}
