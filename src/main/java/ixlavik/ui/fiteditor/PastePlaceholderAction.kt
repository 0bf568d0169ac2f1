/*
 * Suspending function that ignores its Unit argument and always returns null.
 */
package ixlavik.ui.fiteditor

private class PastePlaceholderAction() : suspend (Unit) -> Any? {
    override suspend fun invoke(unit: Unit): Any? {
        return null
    }
}
