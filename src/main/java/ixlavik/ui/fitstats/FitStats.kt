package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.utils.EasyTooltipPlacement
import compose.utils.tooltip
import eve.data.asIsk
import ixlavik.ItemsPriceInfo
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText
import ixlavik.ui.fiteditor.FitEditorInteractionSource
import ixlavik.ui.widgets.ValueWithDescription
import ixlavik.ui.widgets.ValueWithDescriptionTable
import ixlavik.utils.AttractAttentionOnValueChange

/**
 * The stats column of a fit: fitting resources, defense and misc stats. The incoming damage row's
 * "Edit" button sends its request to [fitEditorInteractionSource], the fit editor shown beside it.
 */
@Composable
fun FitStats(
    fit: Fit,
    fitEditorInteractionSource: FitEditorInteractionSource? = null,
    modifier: Modifier = Modifier,
) {
    // The padding comes after verticalScroll, so it lies inside the scrolled content and scrolls
    // away with it.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(IxlavikTheme.spacing.medium),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
    ) {
        // Sections show from top to bottom in this order.
        StatsSection("Fitting") { FittingResourceStats(fit) }
        StatsSection("Defense") { DefenseStats(fit, fitEditorInteractionSource) }
        StatsSection("Misc") { MiscStats(fit) }
    }
}

@Composable
private fun StatsSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
        SingleLineText(title, style = IxlavikTheme.textStyles.mediumHeading)
        Divider()
        content()
    }
}

/**
 * One stat of a [StatsTable]: its [name], its [value], and the [details] and [explanation] shown in
 * its tooltip.
 */
class Stat(
    val name: String,
    val value: String,
    val details: List<ValueWithDescription> = emptyList(),
    val explanation: (@Composable () -> Unit)? = null,
)

/**
 * The stats in rows of [columns] columns, each a caption over its value.
 */
@Composable
fun StatsTable(columns: Int, vararg stats: Stat) {
    Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
        // For example, 7 stats in 3 columns give rows of 3, 3 and 1.
        for (row in stats.asList().chunked(columns)) {
            Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)) {
                for (stat in row) {
                    // Equal weights give every column the same width.
                    StatView(stat, Modifier.weight(1f))
                }
                // An incomplete last row keeps the columns of the rows above it
                repeat(columns - row.size) {
                    // An empty column with the same weight fills each missing slot. A last row of
                    // 1 in 3 columns gets two of them.
                    Column(Modifier.weight(1f)) {}
                }
            }
        }
    }
}

@Composable
private fun StatView(stat: Stat, modifier: Modifier) {
    // This is null when there is nothing to show in the tooltip, meaning no details and no
    // explanation.
    val tooltipContent: (@Composable () -> Unit)? = if (stat.details.isEmpty() && stat.explanation == null) null else {
        {
            Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
                if (stat.details.isNotEmpty())
                    ValueWithDescriptionTable(stat.details)
                stat.explanation?.invoke()
            }
        }
    }
    Column(
        modifier = modifier.tooltip(
            placement = EasyTooltipPlacement.ElementBottomCenter(),
            tooltipContent = tooltipContent,
        )
    ) {
        SingleLineText(stat.name, style = IxlavikTheme.textStyles.caption)
        AttractAttentionOnValueChange(stat.value, modifier = Modifier.fillMaxWidth()) {
            SingleLineText(stat.value)
        }
    }
}

/** The price of a fit: the total and the price of each kind of item. */
data class FitPriceInfo(
    val total: ItemsPriceInfo,
    val ship: ItemsPriceInfo,
    val subsystems: ItemsPriceInfo?,
    val modules: ItemsPriceInfo,
    val charges: ItemsPriceInfo,
    val drones: ItemsPriceInfo,
    val implants: ItemsPriceInfo,
    val boosters: ItemsPriceInfo,
    val cargo: ItemsPriceInfo,
)

/** The price with the marks of unknown and overridden prices, e.g. "12.5M ISK*". */
fun ItemsPriceInfo.toDisplayString(withUnit: Boolean): String = price.asIsk(withUnit) + uncertaintySuffix
