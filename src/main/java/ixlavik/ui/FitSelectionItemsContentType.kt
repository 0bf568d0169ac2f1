/*
 * Maps a list index to the content type of the item there.
 */
package ixlavik.ui

class FitSelectionItemsContentType<T>(
    private val contentType: (item: T?) -> Any?,
    private val items: List<T?>)
    : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
