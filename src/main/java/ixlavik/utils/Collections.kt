package ixlavik.utils

/**
 * Typed as List<T?> so it can fill slots that take nulls; every entry is null.
 */
fun <T> nulls(count: Int): List<T?> = List(count) { null }

fun <T> MutableList<T>.addNotNull(item: T?) {
    if (item != null)
        add(item)
}

fun <T> MutableList<T>.swap(index1: Int, index2: Int) {
    // this[index2] is read first, then also writes the old this[index1] into index2, and the read
    // value lands in index1.
    this[index1] = this[index2].also { this[index2] = this[index1] }
}

/**
 * Returns a copy and leaves the receiver unchanged. An index outside 0 until size throws.
 */
fun <T> List<T>.withIndexRemoved(index: Int): List<T> =
    toMutableList().also { it.removeAt(index) }

/**
 * Removes the elements at [index] and after it.
 */
fun <T> MutableList<T>.removeTailFrom(index: Int) {
    // Clearing the subList view removes from this list itself. An index equal to size removes
    // nothing.
    subList(index, size).clear()
}

/**
 * "Nx Name" for an amount above 1 (as the doctrine clipboard format reads it), the name alone
 * otherwise.
 */
fun String.withAmount(amount: Int): String =
    if (amount > 1) "${amount}x $this" else this

/**
 * [weightOfA] in 0..1 is the share of [a]; the rest is the share of [b].
 */
fun weightedAverage(a: Double, b: Double, weightOfA: Double): Double =
    a * weightOfA + b * (1 - weightOfA)

/**
 * Runs [block] and prints how long it took.
 */
inline fun <T> timeAction(name: String, block: () -> T): T {
    val start = System.nanoTime()
    try {
        return block()
    } finally {
        // Runs even when block throws. The time is truncated to whole milliseconds, so 1.9 ms
        // prints as 1.
        println("$name took ${(System.nanoTime() - start) / 1_000_000} ms")
    }
}
