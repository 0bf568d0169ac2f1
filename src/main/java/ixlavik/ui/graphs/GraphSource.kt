package ixlavik.ui.graphs

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density

import compose.widgets.LineStyle

@Stable
interface GraphSource {
    val name: String
    val color: Color
    /**
     * By default each call builds the density's default style for the color once and returns it
     * for every point, so the whole line is drawn in one style.
     */
    val lineStyle: (Density) -> (Double, Double) -> LineStyle
        get() {
            return { d ->
                val ls = d.defaultLineStyle(color)
                val fixed: (Double, Double) -> LineStyle = { _, _ -> ls }
                fixed
            }
        }
}
