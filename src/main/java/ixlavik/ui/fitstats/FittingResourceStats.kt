/*
 * Shows a fit's CPU and Power usage as two rows of a three-column grid: a caption, a percentage
 * bar with a tooltip, and the remaining amount. FittingResourceStats sets up the grid and calls
 * ResourceRow once per resource. Each call passes a formatter that adds the unit only when asked.
 * ResourceRow works out the remaining amount and the used fraction, then places each cell by an
 * explicit column index.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Grid
import androidx.compose.foundation.layout.GridScope
import androidx.compose.foundation.layout.GridTrackSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import compose.Text
import compose.utils.EasyTooltipPlacement
import compose.utils.tooltip
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.cpuIndicatorColors
import ixlavik.ui.invalidContent
import ixlavik.ui.powerIndicatorColors
import ixlavik.ui.widgets.PercentageView
import ixlavik.ui.widgets.PercentageViewColors
import ixlavik.utils.AttractAttentionOnValueChange
import ixlavik.utils.DpOffsetX
import kotlin.math.abs

@Composable
fun FittingResourceStats(fit: Fit, modifier: Modifier = Modifier) {
    // Columns are a fixed-width caption, a fixed-width bar, and the rest for the remaining text;
    // the two content-sized rows are filled in the order of the ResourceRow calls.
    Grid(
        config = {
            column(IxlavikTheme.sizes.fitStatsCaptionColumnWidth)
            column(IxlavikTheme.sizes.fitStatsPercentageViewWidth)
            column(1.fr)

            row(GridTrackSize.MaxContent)
            row(GridTrackSize.MaxContent)

            columnGap(IxlavikTheme.spacing.xxsmall)
            rowGap(IxlavikTheme.spacing.xsmall)
        },
        modifier = modifier.fillMaxWidth(),
    ) {
        ResourceRow(
            resourceName = "CPU",
            resource = fit.fitting.cpu,
            colors = IxlavikTheme.colors.cpuIndicatorColors(),
            valueToString = remember {
                { value: Double, withUnits: Boolean ->
                    if (withUnits) "%.2f tf".format(value) else "%.2f".format(value)
                }
            }
        )
        ResourceRow(
            resourceName = "Power",
            resource = fit.fitting.power,
            colors = IxlavikTheme.colors.powerIndicatorColors(),
            valueToString = remember {
                { value: Double, withUnits: Boolean ->
                    if (withUnits) "%.2f MW".format(value) else "%.2f".format(value)
                }
            }
        )
    }
}

@Composable
private fun GridScope.ResourceRow(
    resourceName: String,
    resource: Fit.Resource<Double>,
    colors: PercentageViewColors,
    valueToString: (Double, Boolean) -> String,
) {
    // Positive means headroom and negative means overuse: a total of 100 with 120 used gives -20,
    // shown as "20.00 over".
    val remaining = resource.total.toDouble() - resource.used
    val percentageUsedValue = resource.used.toDouble()
    val percentageTotal = resource.total.toDouble()
    // A zero total yields an empty bar instead of dividing by zero; over capacity the fraction
    // exceeds 1, for example 120 / 100 = 1.2.
    val usedFraction = when (percentageTotal) {
        0.0 -> 0.0
        else -> percentageUsedValue / percentageTotal
    }

    Text(
        text = resourceName,
        modifier = Modifier
            .gridItem(column = 1, alignment = Alignment.CenterEnd)
            .padding(end = IxlavikTheme.spacing.xxsmall),
        style = IxlavikTheme.textStyles.caption,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = true,
    )

    // The tooltip gives the used amount without units and the total with units, for example "45.00
    // of 100.00 MW used".
    ResourcePercentageView(
        usedFraction.toFloat(),
        colors,
        Modifier
            .gridItem(column = 2)
            .fillMaxWidth()
            .tooltip(
                tooltipContent = {
                    Text("${valueToString(percentageUsedValue, false)} of ${
                        valueToString(
                            percentageTotal,
                            true
                        )
                    } used")
                },
                placement = EasyTooltipPlacement.ElementCenterEnd(
                    DpOffsetX(IxlavikTheme.spacing.xxxsmall)
                )
            ),
    )

    // Keyed on remaining, so the attention effect responds whenever the headroom value changes.
    AttractAttentionOnValueChange(
        value = remaining,
        modifier = Modifier.gridItem(column = 3, alignment = Alignment.CenterStart)
    ) {
        // The sign is dropped by abs and carried by the word instead, and the same non-negative
        // test picks the valid or invalid color.
        Text(
            text = "${valueToString(abs(remaining), false)} ${if (remaining >= 0) "available" else "over"}",
            color = IxlavikTheme.colors.invalidContent(remaining >= 0)
        )
    }
}

@Composable
fun ResourcePercentageView(value: Float, colors: PercentageViewColors, modifier: Modifier = Modifier) {
    // Forwards the fraction and colors to PercentageView, with the modifier passed first.
    PercentageView(modifier, value, 1, colors = colors)
}
