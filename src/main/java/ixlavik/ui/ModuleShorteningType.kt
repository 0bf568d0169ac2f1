/*
 * Flags for shortening module names; each defaults to false, which makes the default equal to
 * None.
 */
package ixlavik.ui

data class ModuleShorteningType(
    val removeDecorations: Boolean = false,
    val abbreviateFactionNames: Boolean = false,
    val abbreviateModuleNames: Boolean = false,
) {
    companion object {
        val None = ModuleShorteningType(false, false, false)
    }
}
