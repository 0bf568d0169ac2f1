/*
 * Wraps DistanceTravelledGraph in one composable lambda value, passing the fits and modifier
 * unchanged.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

val distanceTravelledGraph: @Composable (fits: List<GraphFit>, Modifier) -> Unit = { fits, modifier ->
	DistanceTravelledGraph(fits, modifier)
}
