/*
 * Key lambda that ignores its item and always returns null.
 */
package ixlavik.ui.settings

object NullLazyItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
