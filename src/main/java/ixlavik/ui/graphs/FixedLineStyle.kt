/*
 * Line style function that returns the same style whatever two values it receives.
 */
package ixlavik.ui.graphs

import compose.widgets.LineStyle

class FixedLineStyle(private val lineStyle: LineStyle) : (Double, Double) -> LineStyle {
    override fun invoke(first: Double, second: Double): LineStyle {
        return lineStyle
    }
}
