/*
 * Key function that ignores its argument and always returns null.
 */
package ixlavik.ui

object FitSelectionItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
