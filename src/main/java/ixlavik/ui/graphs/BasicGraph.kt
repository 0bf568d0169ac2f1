/*
 * Draws a line graph with a grid and labelled axes, sampling each line's function across the plot
 * width. The composable emits six y labels, then six x labels, then one canvas. The custom layout
 * relies on that order to measure and place each child. The labels' sizes set the margins around
 * the plot, and the canvas is sized to what remains. Inside the canvas, each sample is mapped to
 * pixel coordinates, and consecutive drawable samples are joined by segments.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import compose.widgets.GraphLine
import compose.widgets.LineStyle
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText

/** The style of a graph line of the given color. */
fun Density.defaultLineStyle(color: Color): LineStyle = LineStyle(color, 1.5.dp.toPx())

/** The colors given to the sources of a graph, in turn. */
private val GraphSourceColors = listOf(
    Color(0xFF2F80ED), Color(0xFFEB5757), Color(0xFF27AE60), Color(0xFFF2994A),
    Color(0xFF9B51E0), Color(0xFF56CCF2), Color(0xFFF2C94C), Color(0xFFBB6BD9),
)

/** The first color not taken by [sources], or the next in turn when all are taken. */
internal fun nextGraphSourceColor(sources: List<GraphSource>): Color =
    GraphSourceColors.firstOrNull { color -> sources.none { it.color == color } }
        ?: GraphSourceColors[sources.size % GraphSourceColors.size]

/** The number of labelled steps of each axis. */
private const val AxisSteps = 5

/**
 * A graph of [lines] over [xAxisRange] and [yAxisRange], with labelled axes: the y labels on the
 * left, the x labels below. Each line's function is sampled across the width, and each sample is
 * drawn with the line's style at that point (none where the style is null).
 */
@Composable
fun BasicGraph(
    modifier: Modifier,
    xAxisRange: ClosedFloatingPointRange<Double>,
    yAxisRange: ClosedFloatingPointRange<Double>,
    valueFormatX: (Double) -> String,
    valueFormatY: (Double) -> String,
    lines: List<GraphLine>,
) {
    // The grid is the current content color at 15% opacity, so it follows the theme.
    val gridColor = LocalContentColor.current.copy(alpha = 0.15f)
    // The value at step i of a range. For example, range 0..100 with i = 2 gives 40. Steps
    // 0..AxisSteps cover both ends.
    val axisStep = { range: ClosedFloatingPointRange<Double>, i: Int ->
        range.start + (range.endInclusive - range.start) * i / AxisSteps
    }
    // Density is read during composition because each line's style is built from it inside the
    // draw scope.
    val density = LocalDensity.current
    // The measure policy indexes the measurables by position: y labels first, x labels next, the
    // canvas last. Reordering the content would break placement.
    Layout(
        modifier = modifier.padding(IxlavikTheme.spacing.medium),
        content = {
            for (i in 0..AxisSteps) SingleLineText(valueFormatY(axisStep(yAxisRange, i)), style = IxlavikTheme.textStyles.caption)
            for (i in 0..AxisSteps) SingleLineText(valueFormatX(axisStep(xAxisRange, i)), style = IxlavikTheme.textStyles.caption)
            Canvas(Modifier.semantics { contentDescription = lines.joinToString { it.name } }) {
                // Draws six vertical and six horizontal grid lines, including both edges of the
                // plot.
                for (i in 0..AxisSteps) {
                    val x = size.width * i / AxisSteps
                    val y = size.height * i / AxisSteps
                    drawLine(gridColor, Offset(x, 0f), Offset(x, size.height))
                    drawLine(gridColor, Offset(0f, y), Offset(size.width, y))
                }
                val xSpan = xAxisRange.endInclusive - xAxisRange.start
                val ySpan = yAxisRange.endInclusive - yAxisRange.start
                // An empty or inverted range would divide by zero below. In that case the grid is
                // drawn but no lines are.
                if (xSpan <= 0 || ySpan <= 0) return@Canvas
                for (line in lines) {
                    val style = line.lineStyle(density)
                    // There is roughly one sample per pixel times the line's sampleDensity, with
                    // at least 2 segments. A width of 500 at density 1 gives 500 segments and 501
                    // samples.
                    val sampleCount = (size.width * line.sampleDensity).toInt().coerceAtLeast(2)
                    var previous: Offset? = null
                    for (sample in 0..sampleCount) {
                        val x = xAxisRange.start + xSpan * sample / sampleCount
                        val y = line.function(x)
                        val lineStyle = style(x, y)
                        // A missing style or a non-finite value breaks the line. Resetting
                        // previous keeps a segment from bridging the gap.
                        if (lineStyle == null || !y.isFinite()) {
                            previous = null
                            continue
                        }
                        // Canvas y grows downward, so the value fraction is inverted. With y range
                        // 0..10 and height 200, y = 5 maps to 100. Values off the scale are
                        // clamped to one pixel past the edge.
                        val point = Offset(
                            (size.width * sample / sampleCount),
                            (size.height * (1 - (y - yAxisRange.start) / ySpan)).toFloat().coerceIn(-1f, size.height + 1f),
                        )
                        // Each segment takes the style of the sample at its end.
                        previous?.let { drawLine(lineStyle.color, it, point, lineStyle.width) }
                        previous = point
                    }
                }
            }
        }
    ) { measurables, constraints ->
        val labelConstraints = Constraints()
        // Labels are measured without constraints, so they keep their natural size.
        val yLabels = measurables.subList(0, AxisSteps + 1).map { it.measure(labelConstraints) }
        val xLabels = measurables.subList(AxisSteps + 1, 2 * AxisSteps + 2).map { it.measure(labelConstraints) }
        val gap = 4.dp.roundToPx()
        // The left margin is the widest y label plus the gap.
        val left = yLabels.maxOf { it.width } + gap
        val bottom = xLabels.maxOf { it.height } + gap
        // The right margin is half the last x label's width, since that label is centered on the
        // plot's right edge.
        val lastXLabelHalf = xLabels.last().width / 2
        // Unbounded constraints fall back to 600 by 400 pixels.
        val width = constraints.maxWidth.takeIf { constraints.hasBoundedWidth } ?: 600
        val height = constraints.maxHeight.takeIf { constraints.hasBoundedHeight } ?: 400
        val plotWidth = (width - left - lastXLabelHalf).coerceAtLeast(0)
        // The top margin is half a y label's height, so the topmost label, centered on the plot's
        // top edge, stays inside the layout.
        val plotHeight = (height - bottom - yLabels.first().height / 2).coerceAtLeast(0)
        val top = yLabels.first().height / 2
        val canvas = measurables.last().measure(Constraints.fixed(plotWidth, plotHeight))
        layout(width, height) {
            canvas.place(left, top)
            // Label i sits i/AxisSteps of the plot height up from the bottom. It is right-aligned
            // a gap away from the plot and vertically centered on its grid line.
            yLabels.forEachIndexed { i, label ->
                label.place(left - gap - label.width, top + plotHeight - plotHeight * i / AxisSteps - label.height / 2)
            }
            // Each x label is centered under its vertical grid line, a gap below the plot.
            xLabels.forEachIndexed { i, label ->
                label.place(left + plotWidth * i / AxisSteps - label.width / 2, top + plotHeight + gap)
            }
        }
    }
}
