/*
 * Builds the menu widgets of the UI on top of the material dropdown menu: context menus, buttons
 * that open a menu, and the items, separators and headings placed inside one. MenuButton owns
 * whether its menu is open and hands out two lambdas, one to the button content that opens the
 * menu and one to the menu content that closes it. The icon and plain variants only supply the
 * button. MenuItem runs its action and then the close lambda it is given.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.Icon
import androidx.compose.material.MenuDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.movableContentWithReceiverOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.utils.HSpacer
import compose.widgets.DropdownMenuItem
import compose.widgets.IconButton
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText

val emptyIcon: @Composable () -> Unit = ComposableSingletonsMenus.emptyContent

/**
 * The caller holds the open state here; when no dismiss handler is given, one remembered per state
 * sets its status to Closed, so a dismiss request closes the menu.
 */
@Composable
fun ContextMenu(
    state: DropdownMenuState,
    onDismissRequest: () -> Unit = remember(state) { { state.status = DropdownMenuState.Status.Closed } },
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    DropdownMenu(
        state = state,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        content = content
    )
}

@Composable
fun IconMenuButton(
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.menuImageVector,
    iconPadding: PaddingValues = PaddingValues(4.dp),
    contentDescription: String,
    menuContent: @Composable ColumnScope.(onDismiss: () -> Unit) -> Unit
) {
    // The icon button's onClick is the opener lambda that MenuButton passes to content, so
    // clicking the icon opens the menu.
    MenuButton(
        modifier = modifier,
        content = {
            IconButton(
                onClick = it
            ) {
                Icon(
                    icon,
                    contentDescription,
                    Modifier.padding(iconPadding),
                )
            }
        },
        menuContent = menuContent
    )
}

@Composable
fun MenuButton(
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable (onClick: () -> Unit) -> Unit,
    menuContent: @Composable ColumnScope.(onDismiss: () -> Unit) -> Unit
) {
    // Open state is local to this call and survives recomposition; it changes only through the
    // dismiss request or the lambdas handed to content and menuContent.
    var showMenu by remember { mutableStateOf(false) }
    Box(modifier) {
        content {
            showMenu = true
        }
        // The menu sits in the same Box as the button, so it is placed against it, shifted by
        // offset, which defaults to no shift.
        DropdownMenu(
            expanded = showMenu,
            onDismissRequest = { showMenu = false },
            offset = offset,
        ) {
            // Items receive the closing lambda, for example as MenuItem's onCloseMenu, so picking
            // one hides the menu just as a dismiss request does.
            menuContent {
                showMenu = false
            }
        }
    }
}

/**
 * A menu button whose [buttonContent] is shown in a plain clickable button that opens the menu.
 */
@Composable
fun MenuButton(
    modifier: Modifier = Modifier,
    buttonContent: @Composable () -> Unit,
    menuContent: @Composable ColumnScope.(onDismiss: () -> Unit) -> Unit
) {
    // No offset is passed, so this overload always uses the zero default.
    MenuButton(modifier = modifier, content = { IconButton(onClick = it) { buttonContent() } }, menuContent = menuContent)
}

@Composable
fun MenuItem(
    text: String,
    enabled: Boolean = true,
    icon: @Composable (() -> Unit)? = null,
    displayedKeyShortcut: KeyShortcut? = null,
    reserveSpaceForKeyShortcut: Boolean = false,
    keyShortcutDescriptorWidth: Dp = IxlavikTheme.sizes.menuItemKeyShortcutWidthSmall,
    onCloseMenu: () -> Unit,
    action: () -> Unit
) {
    // Both the icon and the row content are remembered with what they show as keys, so a change to
    // the icon, text, shortcut or width is picked up.
    val iconContent = remember(icon) { icon?.let { movableContentOf(it) } }
    // The row is rebuilt only when one of these keys changes; otherwise the same movable content
    // is reused on each recomposition.
    val content = remember(iconContent, text, displayedKeyShortcut, reserveSpaceForKeyShortcut, keyShortcutDescriptorWidth) {
        movableContentWithReceiverOf<RowScope> {
            if (iconContent != null) {
                Box(
                    Modifier
                        .padding(end = IxlavikTheme.spacing.xsmall)
                        .size(IxlavikTheme.sizes.menuItemIconSize)
                ) {
                    iconContent()
                }
            }
            SingleLineText(
                text = text,
                style = IxlavikTheme.textStyles.menuItem
            )
            // The shortcut column appears when a shortcut is shown or space is reserved; the
            // weighted spacer, at least the larger spacing wide, pushes it to the row's end.
            if (displayedKeyShortcut != null || reserveSpaceForKeyShortcut) {
                Spacer(Modifier.weight(1f).widthIn(min = IxlavikTheme.spacing.larger))
                if (displayedKeyShortcut != null) {
                    SingleLineText(
                        text = displayedKeyShortcut.displayString(),
                        modifier = Modifier.width(keyShortcutDescriptorWidth),
                        color = IxlavikTheme.colors.menuItemSecondary(),
                        style = IxlavikTheme.textStyles.menuItem,
                        textAlign = TextAlign.End
                    )
                } else {
                    // An item with reserved space but no shortcut still ends with a gap of
                    // keyShortcutDescriptorWidth, the width the shortcut text takes in its
                    // siblings, so the rows line up.
                    HSpacer(keyShortcutDescriptorWidth)
                }
            }
        }
    }
    DropdownMenuItem(
        onClick = remember(action, onCloseMenu) {
            {
                // The action runs before onCloseMenu, so it executes while the menu is still open;
                // this lambda is remembered until either callback changes.
                action()
                onCloseMenu()
            }
        },
        enabled = enabled
    ) {
        content()
    }
}

@Composable
fun MenuSeparator() {
    // The horizontal inset is three quarters of an item's left content padding, taken for
    // left-to-right. The vertical padding comes before height and background, so only the inner
    // 1dp strip is colored and the gaps above and below stay clear.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(
                horizontal = MenuDefaults.DropdownMenuItemContentPadding
                    .calculateLeftPadding(LayoutDirection.Ltr)
                    .times(0.75f),
            )
            .padding(vertical = IxlavikTheme.spacing.xxsmall)
            .height(1.dp)
            .background(IxlavikTheme.colors.menuItemSeparator())
    )
}

@Composable
fun MenuItemHeading(text: String, extraTopPadding: Boolean = true) {
    // The two paddings add up: the item content padding first, then a larger top gap by default or
    // an xsmall one when extraTopPadding is false, with an xxxsmall gap below.
    Text(
        text = text,
        modifier = Modifier
            .padding(MenuDefaults.DropdownMenuItemContentPadding)
            .padding(
                top = if (extraTopPadding) IxlavikTheme.spacing.larger
                else IxlavikTheme.spacing.xsmall,
                bottom = IxlavikTheme.spacing.xxxsmall
            ),
        style = IxlavikTheme.textStyles.menuItemHeading()
    )
}
