/*
 * Plots the distance each fit travels over the first 60 seconds. DistanceTravelledGraphPane passes
 * FitsGraphPane a lambda that draws DistanceTravelledGraph for the chosen fits. That graph sizes
 * the distance axis from the farthest fit, makes one line per fit from distanceTravelled, and
 * hands lines, ranges and formatters to BasicGraph.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import compose.widgets.GraphLine

import eve.data.asDistance
import eve.data.millisAsTimeSec

import ixlavik.fits.FitHandle
import ixlavik.fitting.distanceTravelled

@Composable
fun DistanceTravelledGraphPane(initialFitHandle: FitHandle?) {
    FitsGraphPane(
        initialFitHandle,
        @Composable { fits, modifier ->
            DistanceTravelledGraph(fits, modifier)
        }
    )
}

@Composable
internal fun DistanceTravelledGraph(fits: List<GraphFit>, modifier: Modifier) {
    val maxDisplayedTime = 60.0
    // The axis top is the farthest distance any fit reaches at 60 s plus a 10,000 margin, so a fit
    // reaching 45,000 gives 0..55,000; with no fits it is 100,000.
    val maxDisplayedDistance = fits.maxOfOrNull {
        it.fit.propulsion.run {
            distanceTravelled(
                maxVelocity,
                mass.value,
                inertiaModifier.value,
                maxDisplayedTime
            )
        }
    }?.plus(10_000) ?: 100_000.0

    val timeRange = 0.0..maxDisplayedTime
    val distanceRange = 0.0..maxDisplayedDistance
    // Times are in seconds, and millisAsTimeSec takes milliseconds, so 2.5 becomes 2,500.
    val timeFormatter = remember { { it: Double -> (it * 1_000).millisAsTimeSec() } }
    val distanceFormatter: (Double) -> String = remember { { it: Double -> it.asDistance() } }
    val lines = fits.map { graphFit ->
        val propulsion = graphFit.fit.propulsion
        val maxVelocity = propulsion.maxVelocity
        val name = graphFit.name
        // Recreate the line function only when the velocity or the propulsion changes
        val distanceAtTime = remember(maxVelocity, propulsion) {
            { time: Double ->
                distanceTravelled(maxVelocity, propulsion.mass.value, propulsion.inertiaModifier.value, time)
            }
        }
        GraphLine(name, distanceAtTime, 2f, lineStyle = graphFit.lineStyle)
    }
    BasicGraph(modifier, timeRange, distanceRange, timeFormatter, distanceFormatter, lines = lines)
}
