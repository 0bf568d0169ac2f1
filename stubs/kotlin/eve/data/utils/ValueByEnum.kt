// Stand-in for the game-data library (eve.data.utils): a value for each entry of an enum.
package eve.data.utils

/**
 * Holds one value per entry of the enum [K], indexed by the entry's ordinal.
 */
class ValueByEnum<K : Enum<K>, V>(values: Array<V>) {

    val values: List<V> = values.toList()

    operator fun get(key: K): V = values[key.ordinal]

    override fun equals(other: Any?) = (other is ValueByEnum<*, *>) && (values == other.values)

    override fun hashCode() = values.hashCode()

    override fun toString() = values.toString()

}


/**
 * Builds a [ValueByEnum] by calling [valueOf] for each entry of [K], in the enum's order.
 */
inline fun <reified K : Enum<K>, V> valueByEnum(valueOf: (K) -> V): ValueByEnum<K, V> {
    val entries = enumValues<K>()
    @Suppress("UNCHECKED_CAST")
    val values = arrayOfNulls<Any?>(entries.size) as Array<V>
    for (entry in entries)
        values[entry.ordinal] = valueOf(entry)
    return ValueByEnum(values)
}


/**
 * Groups the elements by [key]; every entry of [K] is present, with an empty list if no element
 * maps to it.
 */
inline fun <T, reified K : Enum<K>> Iterable<T>.groupByEnum(key: (T) -> K): ValueByEnum<K, List<T>> {
    val lists = enumValues<K>().map { mutableListOf<T>() }
    for (element in this)
        lists[key(element).ordinal].add(element)
    return ValueByEnum(lists.toTypedArray<List<T>>())
}


/**
 * Returns a [ValueByEnum] with [transform] applied to each value.
 */
fun <K : Enum<K>, V, R> ValueByEnum<K, V>.mapValues(transform: (V) -> R): ValueByEnum<K, R> {
    val mapped = values.map(transform)
    @Suppress("UNCHECKED_CAST")
    return ValueByEnum((mapped as List<Any?>).toTypedArray() as Array<R>)
}
