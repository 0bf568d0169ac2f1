/*
 * Pairs a description with its displayed key shortcuts, which may be passed as varargs.
 */
package ixlavik.ui.widgets

data class KeyShortcutDescription(
    val description: String,
    val keys: List<DisplayedKeyShortcut>,
) {
    constructor(description: String, vararg keys: DisplayedKeyShortcut) : this(description, keys.toList())
}
