/*
 * Suspending function that returns its argument unchanged, null included.
 */
package ixlavik.ui.fiteditor

private class PastePassthrough() : suspend (Any?) -> Any? {

    override suspend fun invoke(value: Any?): Any? {
        return value
    }
}
