package ixlavik.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.input.KeyShortcut
import ixlavik.ui.widgets.IconMenuButton
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.MenuSeparator

/**
 * What the content of an [ActionsMenuButton]'s menu can add.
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
 * The menu button of a panel's actions; the menu closes after an item is chosen.
 */
@Composable
fun ActionsMenuButton(contentDescription: String, content: @Composable ActionsMenuScope.() -> Unit) {
    IconMenuButton(contentDescription = contentDescription) { onDismiss ->
        val scope = object : ActionsMenuScope {
            @Composable
            override fun menuItem(
                text: String,
                keyShortcut: KeyShortcut?,
                icon: @Composable () -> Unit,
                enabled: Boolean,
                action: () -> Unit,
            ) = MenuItem(
                text = text,
                enabled = enabled,
                icon = icon,
                displayedKeyShortcut = keyShortcut,
                reserveSpaceForKeyShortcut = true,
                keyShortcutDescriptorWidth = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium,
                onCloseMenu = onDismiss,
                action = action,
            )

            @Composable
            override fun separator() = MenuSeparator()
        }
        scope.content()
    }
}

/**
 * A panel with a title row (and optionally an actions button at its end) above its content.
 */
@Composable
fun TitledPanel(
    title: String,
    modifier: Modifier = Modifier,
    actionsContent: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = IxlavikTheme.spacing.horizontalEdgeMargin, end = IxlavikTheme.spacing.xsmall)
                .padding(vertical = IxlavikTheme.spacing.xsmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SingleLineText(title, style = IxlavikTheme.textStyles.mediumHeading)
            Spacer(Modifier.weight(1f))
            actionsContent?.invoke()
        }
        Box(Modifier.weight(1f)) {
            content()
        }
    }
}
