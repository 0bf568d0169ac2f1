/*
 * Resolves a fit handle to its engine fit, then passes it to the callback as a GraphFit together
 * with the color and handle.
 */
package ixlavik.ui.graphs

import androidx.compose.ui.graphics.Color
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle

suspend fun selectGraphFit(
    onFitSelected: (GraphFit) -> Unit,
    color: Color,
    handle: FitHandle,
) {
    val fit = IxlavikContext.fits.engineFitOf(handle)
    onFitSelected(GraphFit(color, handle, fit))
}
