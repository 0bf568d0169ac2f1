package ixlavik.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * A cell's text, with an optional colour for it and an optional rich tooltip.
 */
class TextAndTooltip(
    val text: String,
    val textColor: (@Composable () -> Color)? = null,
    val tooltipContent: (@Composable () -> Unit)? = null,
)

/**
 * One row of a [ValueWithDescriptionTable]: a value and what it means.
 */
@Immutable
data class ValueWithDescription(
    val value: String,
    val description: String,
)

/**
 * One key shortcut as shown in a [KeyShortcutsTooltip]: its keys, each with the fraction of the
 * x-height by which its glyph is raised in the key cap.
 */
class DisplayedKeyShortcut(val keysAndVerticalShiftMultipliers: List<Pair<String, Float>>) {

    /**
     * A shortcut of one key. For example, ("A", 0.5f) with an x-height of 8 px raises the glyph by
     * 4 px.
     */
    constructor(key: String, verticalShiftMultiplier: Float) : this(listOf(key to verticalShiftMultiplier))
}
