/*
 * Builds a panel's actions menu: ActionsMenuButton opens an icon menu and runs the caller's
 * content against ActionsMenuScopeImpl. That scope turns each menuItem into a MenuItem that closes
 * the menu through the dismiss callback, and each separator into a MenuSeparator.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import compose.input.KeyShortcut
import ixlavik.ui.widgets.IconMenuButton
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.MenuSeparator

/**
 * The items of a panel's actions menu.
 */
interface ActionsMenuScope {
    @Composable
    fun menuItem(
        text: String,
        keyShortcut: KeyShortcut?,
        icon: @Composable () -> Unit,
        enabled: Boolean = true,
        action: () -> Unit,
    )

    @Composable
    fun separator()
}

/**
 * A menu button at the top of a panel, whose menu holds the panel's actions.
 */
@Composable
fun ActionsMenuButton(contentDescription: String, content: @Composable ActionsMenuScope.() -> Unit) {
    IconMenuButton(contentDescription = contentDescription) { onDismiss ->
        ActionsMenuScopeImpl(this, onDismiss).content()
    }
}

/**
 * Delegates ColumnScope to the menu's column, so the content can use column modifiers as well as
 * the two menu calls.
 */
private class ActionsMenuScopeImpl(
    columnScope: ColumnScope,
    private val onCloseMenu: () -> Unit,
) : ActionsMenuScope, ColumnScope by columnScope {
    @Composable
    override fun menuItem(
        text: String,
        keyShortcut: KeyShortcut?,
        icon: @Composable () -> Unit,
        enabled: Boolean,
        action: () -> Unit,
    ) {
        // Every item gets the same shortcut width and reserves that space even when keyShortcut is
        // null, so the items of one menu are laid out alike.
        MenuItem(
            text = text,
            enabled = enabled,
            icon = icon,
            displayedKeyShortcut = keyShortcut,
            reserveSpaceForKeyShortcut = true,
            keyShortcutDescriptorWidth = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium,
            onCloseMenu = onCloseMenu,
            action = action,
        )
    }

    @Composable
    override fun separator() = MenuSeparator()
}
