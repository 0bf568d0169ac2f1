package ixlavik.fitting.utils

/** Maps each element to its position. */
fun <T> Iterable<T>.associateWithIndex(): Map<T, Int> = withIndex().associate { (index, element) -> element to index }

/** Maps each element to its position. */
@JvmName("associateItemsWithIndex")
fun <T> associateWithIndex(items: Iterable<T>): Map<T, Int> = items.associateWithIndex()

/** Maps each element, like map. */
fun <T, R> Iterable<T>.mapEach(transform: (T) -> R): List<R> = map(transform)

/** Removes and returns the last element; it avoids the JDK's removeLast. */
fun <T> MutableList<T>.removeLastElement(): T = removeAt(lastIndex)
