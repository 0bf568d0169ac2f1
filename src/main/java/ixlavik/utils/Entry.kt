package ixlavik.utils

/** An entry. A null item means it was deleted. */
private class Entry<out T: Any>(
    val item: T?,
    val position: Long,
    val length: Int
) {
    /**
     * An entry is deleted exactly when its item is null; position and length are kept so the space
     * stays accounted for.
     */
    val isDeleted: Boolean get() = item == null

    /** Returns the entry with the item removed. */
    fun deleted(): Entry<T> =
        Entry<T>(null, position, length)

    /**
     * Total on-disk size, e.g. a length of 10 takes 4 + 1 + 10 = 15 bytes.
     */
    val totalBytes: Long get() =
        // Header (5) | data (length)
        4L + 1L + length
}
