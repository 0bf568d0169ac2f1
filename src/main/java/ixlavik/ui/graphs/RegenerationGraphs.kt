/*
 * Draws graphs of how fast a fit regenerates capacitor energy or shield hitpoints, plotted against
 * how full that pool is. The two public panes pass in accessors for pool size and recharge time
 * plus a unit formatter. A shared private pane hands the fits chosen in FitsGraphPane to
 * RegenerationGraph. That graph samples rechargeRate over fill fractions for each fit and scales
 * the y axis to the highest maxRechargeRate among the fits.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import compose.widgets.GraphLine
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asHitpointsPerSecond
import eve.data.fractionAsPercentageWithPrecisionAtMost
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.maxRechargeRate
import ixlavik.fitting.rechargeRate

@Composable
private fun RegenerationGraphPane(
    initialFitHandle: FitHandle?,
    totalAmount: (Fit) -> Double,
    rechargeTime: (Fit) -> Double,
    valueFormatter: (Double) -> String
) {
    FitsGraphPane(initialFitHandle) { fits, modifier ->
        RegenerationGraph(
            fits,
            totalAmount,
            rechargeTime,
            valueFormatter,
            modifier
        )
    }
}

@Composable
private fun RegenerationGraph(
    fits: List<GraphFit>,
    totalAmount: (Fit) -> Double,
    rechargeTime: (Fit) -> Double,
    valueFormatter: (Double) -> String,
    modifier: Modifier = Modifier,
) {

    // maxOfOrNull yields null when no fits are shown.
    val maxRechargeRate = fits.asSequence().map { it.fit }.maxOfOrNull {
        maxRechargeRate(totalAmount(it), rechargeTime(it))
    }
    // Adds 10% headroom above the highest peak, so a peak of 50 gives an axis up to 55; with no
    // fits the axis runs to 100.0.
    val maxDisplayedValue = maxRechargeRate?.let { it * 1.1 } ?: 100.0
    // X values are fill fractions, so 0.5 is shown as a percentage with at most one decimal.
    val valueFormat = remember { { it: Double ->
        it.fractionAsPercentageWithPrecisionAtMost(1)
    } }
    val lines = fits.map { graphFit ->
        val fit = graphFit.fit
        val fitTotalAmount = totalAmount(fit)
        val fitRechargeTime = rechargeTime(fit)
        // The sampler is keyed on the two numbers, so it is rebuilt when the fit's amount or
        // recharge time changes; x is turned into an absolute amount before calling rechargeRate.
        val samplingFunction = remember(fitTotalAmount, fitRechargeTime) {{ fraction: Double ->
            rechargeRate(fitTotalAmount * fraction, fitTotalAmount, fitRechargeTime)
        }}

        // The line is only drawn up to a full (100%) amount
        val styleFactory = remember(graphFit) {{ density: Density ->
            val regularStyle = with(density) {
                defaultLineStyle(graphFit.color)
            };
            { x: Double, y: Double ->
                when {
                    // The x axis extends to 1.1, and a null style leaves the stretch past 1.0
                    // blank.
                    x > 1.0 -> null
                    else -> regularStyle
                }
            }
        }}
        GraphLine(
            graphFit.name,
            samplingFunction,
            sampleDensity = 2f,
            lineStyleFactory = styleFactory
        )
    }

    BasicGraph(
        modifier,
        xAxisRange = 0.0..1.1,
        yAxisRange = 0.0..maxDisplayedValue,
        valueFormatX = valueFormat,
        valueFormatY = valueFormatter,
        lines = lines
    )
}

@Composable
fun CapacitorRegenerationGraphPane(
    initialFitHandle: FitHandle?
) {
    // Capacity and recharge time are read from the fit's capacitor.
    RegenerationGraphPane(
        initialFitHandle,
        remember { { it: Fit -> it.capacitor.capacity.value } },
        remember { { it: Fit -> it.capacitor.rechargeTime.value } },
        remember { { it: Double -> it.asCapacitorEnergyPerSecond() } }
    )
}

@Composable
fun ShieldRegenerationGraphPane(
    initialFitHandle: FitHandle?
) {
    // Shield hitpoints stand in for the pool size here.
    RegenerationGraphPane(
        initialFitHandle,
        remember { { it: Fit -> it.defenses.shield.hp.value } },
        remember { { it: Fit -> it.defenses.shield.rechargeTime.value } },
        remember { { it: Double -> it.asHitpointsPerSecond() } }
    )
}
