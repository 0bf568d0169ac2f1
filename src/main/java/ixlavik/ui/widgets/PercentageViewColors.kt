/*
 * Colors for a percentage view, where unfilled defaults to filled.darker(0.3f).
 */
package ixlavik.ui.widgets

import androidx.compose.ui.graphics.Color
import ixlavik.utils.darker

data class PercentageViewColors(
    val textColor: Color,
    val filled: Color,
    val unfilled: Color = filled.darker(0.3f),
)
