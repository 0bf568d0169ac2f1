/*
 * For a given density, builds a line style function that ignores its two arguments and always uses
 * the target's color.
 */
package ixlavik.ui.graphs

import androidx.compose.ui.unit.Density
import compose.widgets.LineStyle

class DamageTargetLineStyle(private val target: DamageTarget) : (Density) -> ((Double, Double) -> LineStyle) {
    override fun invoke(density: Density): (Double, Double) -> LineStyle {
        return FixedLineStyle(
            density.defaultLineStyle(color = target.color)
        )
    }
}
