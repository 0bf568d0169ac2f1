// Stand-in for the UI helper library's key-shortcut API (`compose.input`: KeyShortcut, PhysicalKey,
// KeyboardModifierMatcher, onKeyShortcut), which no registry serves. Built on Compose's key events.
package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import compose.utils.OperatingSystem
import compose.utils.hostOs

/** A key on the keyboard, whatever character it produces. */
data class PhysicalKey(val key: Key) {
    /** The key's name, as the platform spells it. */
    val displayName: String get() = java.awt.event.KeyEvent.getKeyText(key.nativeKeyCode)

    companion object {
        val escape = PhysicalKey(Key.Escape)
        val Tab = PhysicalKey(Key.Tab)
        val E = PhysicalKey(Key.E)
        internal val C = PhysicalKey(Key.C)
        internal val W = PhysicalKey(Key.W)
        internal val Enter = PhysicalKey(Key.Enter)
        internal val NumPadEnter = PhysicalKey(Key.NumPadEnter)
        internal val Delete = PhysicalKey(Key.Delete)
        internal val Backspace = PhysicalKey(Key.Backspace)
    }
}

/** Which modifier keys must be held, exactly; [command] is Cmd on macOS and Ctrl elsewhere. */
data class KeyboardModifierMatcher(
    val command: Boolean = false,
    val alt: Boolean = false,
    val shift: Boolean = false,
) {
    fun matches(event: KeyEvent): Boolean {
        val commandPressed = if (hostOs == OperatingSystem.MacOS) event.isMetaPressed else event.isCtrlPressed
        val otherPressed = if (hostOs == OperatingSystem.MacOS) event.isCtrlPressed else event.isMetaPressed
        return commandPressed == command && event.isAltPressed == alt && event.isShiftPressed == shift && !otherPressed
    }

    fun displayString(): String = if (hostOs == OperatingSystem.MacOS) {
        (if (alt) "⌥" else "") + (if (shift) "⇧" else "") + (if (command) "⌘" else "")
    } else {
        (if (command) "Ctrl+" else "") + (if (alt) "Alt+" else "") + (if (shift) "Shift+" else "")
    }

    companion object {
        val None = KeyboardModifierMatcher()
        val Command = KeyboardModifierMatcher(command = true)
    }
}

/**
 * A key combination, or several alternative ones (e.g. either Enter key). It matches both the
 * key-down and the key-up event of its keys; callers check the event type themselves.
 */
class KeyShortcut private constructor(private val alternatives: List<Pair<KeyboardModifierMatcher, PhysicalKey>>) {
    constructor(key: PhysicalKey) : this(KeyboardModifierMatcher.None, key)
    constructor(modifier: KeyboardModifierMatcher, key: PhysicalKey) : this(listOf(modifier to key))

    /** A shortcut matching either this one or [other]. */
    operator fun plus(other: KeyShortcut) = KeyShortcut(alternatives + other.alternatives)

    infix fun matches(event: KeyEvent): Boolean =
        alternatives.any { (modifier, key) -> event.key == key.key && modifier.matches(event) }

    /** The one key combination of this shortcut that [event] matches (itself when it has one). */
    fun alternativeMatching(event: KeyEvent): KeyShortcut =
        alternatives.firstOrNull { (modifier, key) -> event.key == key.key && modifier.matches(event) }
            ?.let { KeyShortcut(listOf(it)) } ?: this

    /** The first alternative as shown in menus, e.g. "Ctrl+C" or "⌘C". */
    fun displayString(): String = alternatives.first().let { (modifier, key) -> modifier.displayString() + key.displayName }

    override fun equals(other: Any?) = other is KeyShortcut && other.alternatives == alternatives
    override fun hashCode() = alternatives.hashCode()
    override fun toString() = "KeyShortcut(${displayString()})"

    companion object {
        fun anyEnter() = KeyShortcut(PhysicalKey.Enter) + KeyShortcut(PhysicalKey.NumPadEnter)
        val esc = KeyShortcut(PhysicalKey.escape)
        val closeUi = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey.W)
        val closeAllUi = KeyShortcut(KeyboardModifierMatcher(command = true, alt = true), PhysicalKey.W)
        val copyToClipboard = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey.C)
        val deleteItem = KeyShortcut(PhysicalKey.Delete) + KeyShortcut(PhysicalKey.Backspace)
    }
}

/**
 * Runs [action] when [shortcut] is pressed while this element or one of its descendants has focus.
 * With [onPreview] the key is caught in the preview pass, before a focused descendant sees it.
 */
fun Modifier.onKeyShortcut(shortcut: KeyShortcut, onPreview: Boolean = false, action: () -> Unit): Modifier {
    val handler = { event: KeyEvent ->
        (shortcut matches event).also { if (it && event.type == KeyEventType.KeyDown) action() }
    }
    return if (onPreview) onPreviewKeyEvent(handler) else onKeyEvent(handler)
}
