/*
 * Draws single-line text labels on a rounded, hairline-bordered background and a bar split
 * horizontally into colored segments. The color-based label overload builds a remembered gradient
 * brush and delegates to the lambda-based overload. HorizontalColors fills each segment with the
 * same two-stop gradient. Both take their corner shape from the theme's small-corners shape.
 */
package ixlavik.utils

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import ixlavik.ui.IxlavikTheme

@Composable
fun ColoredTextBox(
    text: String,
    drawBackground: DrawScope.() -> Unit,
    textColor: Color,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
) {
    val shape = IxlavikTheme.shapes.smallCorners
    // Modifier order matters: the border is drawn first, then clip confines the drawBehind
    // background to the rounded shape, and textModifier applies innermost, after wrapContentSize.
    Text(
        text = text,
        modifier = modifier
            .border(Dp.Hairline, localContentColorWithAlpha().copy(0.25f), shape)
            .clip(shape)
            .drawBehind(drawBackground)
            .wrapContentSize()
            .then(textModifier),
        color = textColor,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Visible,
        maxLines = 1,
        style = textStyle,
    )
}

@Composable
fun ColoredTextBox(
    text: String,
    background: Color,
    textStyle: TextStyle,
    textColor: Color,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
) {
    // Keyed on background, so the gradient is rebuilt only when the color changes.
    val brush = rememberColoredTextBoxBackgroundBrush(background)
    ColoredTextBox(
        text = text,
        drawBackground = { drawRect(brush) },
        textColor = textColor,
        textStyle = textStyle,
        modifier = modifier,
        textModifier = textModifier,
    )
}

@Composable
fun rememberColoredTextBoxBackgroundBrush(color: Color) = remember(color) {
    coloredTextBoxBackgroundBrush(color)
}

/**
 * The gradient runs from a slightly darker to a slightly lighter shade of color, each shifted by
 * 0.075, diagonally across the drawn area.
 */
fun coloredTextBoxBackgroundBrush(color: Color) = Brush.linearGradient(
    listOf(
        color.darker(0.075f),
        color.lighter(0.075f),
    )
)

@Composable
fun HorizontalColors(
    colors: List<Color>,
    widthFractions: List<Float>,
    modifier: Modifier = Modifier,
) {
    // Mismatched sizes throw IllegalArgumentException before anything is drawn.
    require(widthFractions.size == colors.size) { "widthFractions and colors must have the same size" }
    val brushes = remember(colors) { colors.map { coloredTextBoxBackgroundBrush(it) } }
    val shape = IxlavikTheme.shapes.smallCorners
    Canvas(
        modifier
            .border(Dp.Hairline, localContentColorWithAlpha().copy(0.5f), shape)
            .clip(shape)
    ) {
        // xPixel is the running left edge of the next segment.
        var xPixel = 0f
        for (i in widthFractions.indices) {
            val widthFraction = widthFractions[i]
            // Zero or negative fractions are skipped without advancing xPixel, so they take up no
            // width.
            if (widthFraction <= 0) continue
            // Fractions are not normalized. With a 200px width and [0.25, 0.75], the segments span
            // 0–50 and 50–200. A sum over 1 runs past the right edge, and the clip cuts it off.
            val widthPixel = size.width * widthFraction
            drawRect(
                brushes[i],
                topLeft = Offset(xPixel, 0f),
                size = Size(widthPixel, size.height),
            )
            xPixel += widthPixel
        }
    }
}
