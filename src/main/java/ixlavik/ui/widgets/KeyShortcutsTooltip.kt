/*
 * Renders a tooltip that lists key shortcuts. Each row shows a one-line description, then each
 * shortcut's keys as bordered bubbles joined by "+", with alternative shortcuts separated by "or".
 * Every bubble gets its own shift fraction from the item's shortcuts. That fraction is scaled by
 * one x-height, measured from the shared key style, so all keys move in proportion to the same
 * font.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import compose.utils.OperatingSystem
import compose.utils.hostOs

import ixlavik.ui.IxlavikTheme
import ixlavik.utils.xHeight

/**
 * Host-dependent fraction of the x-height, used for vertical shift; hosts other than macOS and
 * Windows get zero, meaning no shift.
 */
val arrowsVerticalShiftMultiplier = when (hostOs) {
    OperatingSystem.MacOS -> 0.05f
    OperatingSystem.Windows -> 0.15f
    else -> 0f
}

/**
 * Same kind of host-dependent fraction as above, with a larger value on Windows than on macOS.
 */
val lowercaseTextShiftMultiplier = when (hostOs) {
    OperatingSystem.MacOS -> 0.1f
    OperatingSystem.Windows -> 0.15f
    else -> 0f
}

/**
 * Nonzero only on Windows; every other host gets no shift from this value.
 */
val uppercaseTextShiftMultiplier = when (hostOs) {
    OperatingSystem.Windows -> 0.1f
    else -> 0f
}

@Composable
fun KeyShortcutsTooltip(
    items: List<KeyShortcutDescription>,
) {
    Column(
        modifier = Modifier.padding(
            horizontal = IxlavikTheme.spacing.small,
            vertical = IxlavikTheme.spacing.small,
        ),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
        horizontalAlignment = Alignment.Start,
    ) {
        // Built once per tooltip so every bubble shares this style and the x-height measured from
        // it.
        val keyTextStyle = IxlavikTheme.textStyles.tooltipRegular.copy(textAlign = TextAlign.Center)
        val xHeight = keyTextStyle.xHeight()

        // Destructuring takes the description first and the list of alternative shortcuts second.
        items.forEach { (desc, displayedShortcuts) ->
            Row(
                modifier = Modifier.width(360.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With weight(1f), the description takes whatever the fixed 360dp row leaves after
                // the keys, and it is ellipsized when space runs out.
                Text(
                    text = desc,
                    modifier = Modifier.weight(1f),
                    style = IxlavikTheme.textStyles.tooltipRegular,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                displayedShortcuts.forEachIndexed { shortcutIndex, displayedShortcut ->
                    val keysAndVerticalShiftMultipliers = displayedShortcut.keysAndVerticalShiftMultipliers
                    keysAndVerticalShiftMultipliers.forEachIndexed { keyIndex, (key, verticalShiftMultiplier) ->
                        KeyBubble(
                            text = key,
                            style = keyTextStyle,
                            verticalShift = verticalShiftMultiplier,
                            xHeight = xHeight,
                        )
                        // Separators go only between keys: three keys get "+" after indices 0 and
                        // 1, giving A + B + C.
                        if (keyIndex < keysAndVerticalShiftMultipliers.lastIndex) {
                            Text(
                                text = "+",
                                modifier = Modifier.padding(horizontal = 4.dp)
                            )
                        }
                    }
                    // Alternatives are joined the same way, so the last shortcut is not followed
                    // by "or".
                    if (shortcutIndex < displayedShortcuts.lastIndex) {
                        Text(
                            text = "or",
                            modifier = Modifier.padding(horizontal = 8.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one key as a rounded, bordered box at least 40dp wide. For example, verticalShift 0.15
 * with xHeight 20 gives a y offset of -3 px, so the text moves up 3 px; toInt truncates toward
 * zero.
 */
@Composable
private fun KeyBubble(
    text: String,
    style: TextStyle,
    verticalShift: Float,
    xHeight: Int,
) {
    // A thinner border is used on Windows.
    val borderWidth = if (hostOs == OperatingSystem.Windows) 0.5.dp else 1.dp

    // Clip comes before background so the fill is rounded. The offset comes after padding, so it
    // moves only the text while the box and border stay in place.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .widthIn(min = 40.dp)
            .background(IxlavikTheme.colors.fitEditorKeyShortcutsTooltipKeysBackground())
            .border(borderWidth, LocalContentColor.current, RoundedCornerShape(4.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .absoluteOffset {
                // Shift the text up by the given fraction of the x-height
                IntOffset(0, (-verticalShift * xHeight).toInt())
            },
        style = style,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
