/*
 * Draws a rounded, single-line chip whose body and close icon are two separate click targets, one
 * running onClick and the other onClose.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import compose.utils.HSpacer
import compose.utils.SingleLineText
import ixlavik.ui.IxlavikTheme

/**
 * A small rounded label that does [onClick] when clicked, with a close icon that does [onClose].
 */
@Composable
fun CloseableChip(
    text: String,
    onClick: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip comes before background and clickable, so the fill and the click indication both
    // follow the rounded corners. The end padding is smaller than the start padding because the
    // close icon's own padding fills out that side.
    Row(
        modifier = modifier
            .clip(IxlavikTheme.shapes.smallCorners)
            .background(IxlavikTheme.colors.alternatingRowBackground(1))
            .clickable(onClick = onClick)
            .padding(start = IxlavikTheme.spacing.small, end = IxlavikTheme.spacing.xxxsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SingleLineText(text, style = IxlavikTheme.textStyles.caption)
        HSpacer(IxlavikTheme.spacing.xxsmall)
        // The close icon has its own clickable inside the clickable Row. A press on it is handled
        // by this inner target, so it runs onClose rather than onClick.
        Box(Modifier.clickable(onClick = onClose).padding(IxlavikTheme.spacing.xxsmall)) {
            ComposableSingletonsCloseableChip.closeIcon()
        }
    }
}
