/*
 * Draws an outlined info icon whose hover tooltip, placed at the icon's top center, shows the
 * caller's key shortcut content; the tooltip is added after any modifier the caller passes in.
 */
package ixlavik.ui.fiteditor

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.utils.EasyTooltipPlacement
import compose.utils.tooltip
import androidx.compose.material.icons.Icons as MaterialIcons
import androidx.compose.material.icons.outlined.Info

/**
 * A small icon that shows the panel's key shortcuts, [tooltipContent], when hovered.
 */
@Composable
fun KeyShortcutsIcon(modifier: Modifier = Modifier, tooltipContent: @Composable () -> Unit) {
    Icon(
        imageVector = MaterialIcons.Outlined.Info,
        contentDescription = "Key shortcuts",
        modifier = modifier.tooltip(EasyTooltipPlacement.elementTopCenter, tooltipContent),
    )
}
