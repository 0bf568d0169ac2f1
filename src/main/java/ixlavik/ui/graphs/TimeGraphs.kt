/*
 * Draws capacitor level and speed against time, and lock time against target signature radius, for
 * a list of fits. Each graph works out its axis ranges from the fits, wraps every fit in a
 * GraphLine whose function BasicGraph samples, and hands both to BasicGraph. The public panes pass
 * each graph to FitsGraphPane as a function of fits and modifier. The lock-time pane also adds a
 * virtual fit whose scan resolution lives in the settings.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import compose.widgets.GraphLine
import eve.data.asSignatureRadius
import eve.data.asSpeed
import eve.data.fractionAsPercentageWithPrecisionAtMost
import eve.data.millisAsTimeSec
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.CapacitorStability
import ixlavik.fitting.capacitorLevelOverTime
import ixlavik.fitting.lockTime
import ixlavik.fitting.velocityAfter
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base

/**
 * Axes hold seconds; multiplying by 1000 gives the millis that millisAsTimeSec expects.
 */
private val secondsFormatter = { it: Double -> (it * 1000).millisAsTimeSec() }

/** The value at [x] of the line through [points] (sorted by x). */
private fun List<Pair<Double, Double>>.interpolate(x: Double): Double {
    // Needs a non-empty list. For [(0,1),(10,0.5)] and x=5, index 1 gives 1+(0.5-1)*5/10 = 0.75.
    // An x at or below 0 gives 1, an x past 10 (index -1) gives 0.5, and equal x values return y1
    // instead of dividing by zero.
    val index = indexOfFirst { it.first >= x }
    if (index <= 0) return if (index == 0) first().second else last().second
    val (x0, y0) = this[index - 1]
    val (x1, y1) = this[index]
    return if (x1 == x0) y1 else y0 + (y1 - y0) * (x - x0) / (x1 - x0)
}

/**
 * The capacitor level of each fit over time, from full: for as long as an unstable capacitor lasts
 * (and a bit more), or 5 minutes.
 */
@Composable
fun CapacitorLevelGraph(fits: List<GraphFit>, modifier: Modifier) {
    // A stable capacitor takes 300 s; otherwise 1.2 times the time to depletion, clamped to
    // 10–3600 s, so depletion at 100 s gives 120 s and at 5 s gives 10 s. The longest fit wins,
    // and no fits gives 300 s.
    val duration = fits.maxOfOrNull {
        when (val stability = it.fit.capacitor.stability) {
            is CapacitorStability.Stable -> 300.0
            is CapacitorStability.Unstable -> (stability.timeUntilDepleted * 1.2).coerceIn(10.0, 3600.0)
        }
    } ?: 300.0
    val lines = fits.map { graphFit ->
        val levels = graphFit.fit.capacitorLevelOverTime(duration)
        GraphLine(graphFit.name, { time: Double -> levels.interpolate(time) }, 1f, lineStyle = graphFit.lineStyle)
    }
    BasicGraph(modifier, 0.0..duration, 0.0..1.0, secondsFormatter, { it.fractionAsPercentageWithPrecisionAtMost(0) }, lines = lines)
}

@Composable
fun CapacitorLevelGraphPane(initialFitHandle: FitHandle?) {
    FitsGraphPane(initialFitHandle, capacitorLevelGraph)
}

/** The speed of each fit over time as it accelerates from rest to its max velocity. */
@Composable
private fun SpeedGraph(fits: List<GraphFit>, modifier: Modifier) {
    // Per fit, mass times inertia modifier over 1,000,000. The time axis spans five times the
    // largest value but at least 10 s, so values 2 and 4 give 20 s.
    val timeConstants = fits.map { it.fit.propulsion.run { mass.value * inertiaModifier.value / 1_000_000 } }
    val maxTime = ((timeConstants.maxOrNull() ?: 0.0) * 5).coerceAtLeast(10.0)
    // Falls back to 1000 when there are no fits or the top value isn't positive; the speed axis
    // adds 10% headroom above it.
    val maxVelocity = fits.maxOfOrNull { it.fit.propulsion.maxVelocity }?.takeIf { it > 0 } ?: 1000.0
    val lines = fits.map { graphFit ->
        val propulsion = graphFit.fit.propulsion
        GraphLine(
            graphFit.name,
            { time: Double -> velocityAfter(propulsion.maxVelocity, propulsion.mass.value, propulsion.inertiaModifier.value, time) },
            1f,
            lineStyle = graphFit.lineStyle,
        )
    }
    BasicGraph(modifier, 0.0..maxTime, 0.0..maxVelocity * 1.1, secondsFormatter, { it.asSpeed() }, lines = lines)
}

@Composable
fun SpeedGraphPane(initialFitHandle: FitHandle?) {
    FitsGraphPane(initialFitHandle) { fits, modifier -> SpeedGraph(fits, modifier) }
}

private val LockTimeSignatureRadii = 20.0..500.0

/** The time each locker takes to lock targets of each signature radius. */
@Composable
private fun LockTimeGraph(lockers: List<Locker>, modifier: Modifier) {
    // Takes the largest lock time at radius 20, the range's start. With no lockers, or an infinite
    // or non-positive result, it uses 10 s instead.
    val maxTime = lockers.maxOfOrNull { lockTime(it.scanResolution, LockTimeSignatureRadii.start) }
        ?.takeIf { it.isFinite() && it > 0 } ?: 10.0
    val lines = lockers.map { locker ->
        GraphLine(locker.name, { signatureRadius: Double -> lockTime(locker.scanResolution, signatureRadius) }, 1f, lineStyle = locker.lineStyle)
    }
    // Radius is the x axis here, so the formatter order is the reverse of the time graphs.
    BasicGraph(modifier, LockTimeSignatureRadii, 0.0..maxTime * 1.1, { it.asSignatureRadius(withUnit = true) }, secondsFormatter, lines = lines)
}

/** The lock time of the chosen fits, and of a virtual fit of the scan resolution kept in the settings. */
@Composable
fun LockTimeGraphPane(initialFitHandle: FitHandle?) {
    // This is a delegated settings property, so assigning it writes the setting.
    var virtualScanResolution by IxlavikContext.settings.graphs.virtualFitScanResolution
    val virtualColor = IxlavikTheme.colors.base().content.copy(alpha = 0.6f)
    FitsGraphPane(initialFitHandle) { fits, modifier ->
        Column(modifier) {
            LockTimeGraph(fits + Locker.Virtual(virtualColor, virtualScanResolution), Modifier.weight(1f).fillMaxWidth())
            Row(Modifier.padding(horizontal = IxlavikTheme.spacing.medium)) {
                GenericEffectField("Virtual fit scan resolution (mm)", virtualScanResolution) { virtualScanResolution = it }
            }
        }
    }
}
