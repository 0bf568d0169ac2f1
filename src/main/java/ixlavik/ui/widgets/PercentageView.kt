/*
 * Draws a percentage bar in which the value, a fraction where 1.0 means 100%, fills that share of
 * the box width over the unfilled color, with the formatted percentage as text on top. When
 * animate is set, the shown value eases toward each new target, and both the text and the fill
 * follow that eased value.
 */
package ixlavik.ui.widgets

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

import eve.data.fractionAsPercentage

import ixlavik.ui.IxlavikTheme
import ixlavik.utils.ColoredTextBox
import ixlavik.utils.rememberColoredTextBoxBackgroundBrush

@Composable
fun PercentageView(
    modifier: Modifier = Modifier,
    value: Float,
    decimals: Int,
    animate: Boolean = true,
    colors: PercentageViewColors,
) {
    // NaN or infinite input throws IllegalArgumentException at once, because it would make both
    // the fill width and the text meaningless.
    require(!(value.isNaN() || value.isInfinite())) { "Illegal value: $value" }
    val displayedValue =
        if (animate)
            // tween() uses its default duration and easing, and a new value restarts the animation
            // from whatever value is currently shown.
            animateFloatAsState(
                targetValue = value,
                animationSpec = tween(),
            ).value
        else
            value
    val filledBrush = rememberColoredTextBoxBackgroundBrush(colors.filled)
    // The fill width is the shown value times the box width, capped at the full width, so 1.5
    // draws a full bar while the text reads 150%.
    ColoredTextBox(
        // Values above 999% are shown capped
        text = if (displayedValue.toDouble() > 9.99) ">999%" else displayedValue.toDouble().fractionAsPercentage(decimals),
        modifier = modifier,
        textModifier = Modifier.padding(IxlavikTheme.spacing.xxsmall).fillMaxWidth(),
        textStyle = IxlavikTheme.textStyles.percentageView,
        textColor = colors.textColor,
        drawBackground = {
            drawRect(
                color = colors.unfilled,
                size = size,
            )
            drawRect(
                brush = filledBrush,
                topLeft = Offset.Zero,
                size =
                    size.copy(
                        width = (displayedValue * size.width).coerceAtMost(size.width),
                    ),
            )
        },
    )
}
