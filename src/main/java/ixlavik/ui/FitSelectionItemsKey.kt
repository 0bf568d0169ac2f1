/*
 * Maps a list index to the key of the item there.
 */
package ixlavik.ui

class FitSelectionItemsKey<T>(
    private val key: (item: T?) -> Any,
    private val items: List<T?>)
    : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
