// Stand-in for the UI helper library's graph line types (`compose.widgets`: GraphLine, LineStyle),
// which no registry serves. They describe what a graph draws; the program's own graph draws them.
package compose.widgets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density

/** How a part of a line is drawn: its [color] and [width] in px. */
data class LineStyle(val color: Color, val width: Float = 1f)

/**
 * A line of a graph: [function] sampled across the x range at [sampleDensity] samples per px. Each
 * point (x, y) is drawn with the style that the line style factory gives for the graph's density;
 * a null style leaves that part undrawn. The style is passed as [lineStyle] or as [lineStyleFactory].
 */
class GraphLine(
    val name: String,
    val function: (Double) -> Double,
    val sampleDensity: Float = 1f,
    lineStyle: ((Density) -> (Double, Double) -> LineStyle?)? = null,
    lineStyleFactory: ((Density) -> (Double, Double) -> LineStyle?)? = null,
) {
    val lineStyle: (Density) -> (Double, Double) -> LineStyle? =
        requireNotNull(lineStyle ?: lineStyleFactory) { "GraphLine $name has no line style" }
}
