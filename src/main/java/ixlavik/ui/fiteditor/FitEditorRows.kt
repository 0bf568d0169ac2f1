package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import compose.utils.HSpacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import compose.widgets.GridScope
import compose.utils.tooltip
import eve.data.EveItemType
import eve.data.asIsk
import eve.data.types.BoosterType
import eve.data.types.ImplantType
import ixlavik.IxlavikContext
import ixlavik.ItemsPriceInfo
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.TextAndTooltip

/**
 * The content of an empty slot's row: its placeholder [text], with an optional [image] in the icon
 * column.
 */
@Composable
fun GridScope.GridRowScope.EmptyRowContent(
    text: String,
    image: (@Composable () -> Unit)? = null,
) {
    // With no image, no TYPE_ICON cell is added and that column stays empty.
    if (image != null) {
        cell(GridCols.TYPE_ICON) {
            IconCellLayout { Box(it) { image() } }
        }
    }
    // The span covers NAME and every later column, i.e. LAST - NAME + 1 columns, so the
    // placeholder can use the full row width.
    cell(GridCols.NAME, colSpan = GridCols.LAST - GridCols.NAME + 1) {
        Text(
            text = text,
            color = LocalContentColor.current.copy(alpha = ContentAlpha.disabled),
            maxLines = 1,
        )
    }
}

/**
 * The title row of a section; [isFirst] is the section at the top of the editor, which has no gap
 * above it.
 */
@Composable
fun GridScope.SectionTitleRow(rowIndex: Int, isFirst: Boolean, title: AnnotatedString) {
    row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin)
            .padding(top = if (isFirst) IxlavikTheme.spacing.xxsmall else IxlavikTheme.spacing.larger)
            .height(IxlavikTheme.sizes.fitEditorSlotRowHeight),
        index = rowIndex,
    ) {
        // Spans every column from 0 through LAST, so the title is not cut by any single column's
        // width.
        cell(0, colSpan = GridCols.LAST + 1) {
            Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/**
 * A cell's text, coloured and with a tooltip as [value] says; nothing for null.
 */
@Composable
fun TextAndTooltipCell(value: TextAndTooltip?, modifier: Modifier = Modifier) {
    if (value == null)
        return
    val tooltipContent = value.tooltipContent
    // The tooltip modifier is added only when there is tooltip content. Long text is cut to one
    // line with an ellipsis.
    Text(
        text = value.text,
        color = value.textColor?.invoke() ?: LocalContentColor.current,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = if (tooltipContent == null) modifier else modifier.tooltip(tooltipContent = tooltipContent),
    )
}

/**
 * The text of a price: "?" for an unknown one and a star for one the user set.
 */
fun ItemsPriceInfo.text(): String = buildString {
    // Examples: an unknown price of 0 gives "?", a known part with an unknown rest gives the ISK
    // text followed by "+?", and an override then adds "*", as in "?*".
    append(if (priceIsUnknown && (price == 0.0)) "?" else price.asIsk())
    if (priceIsUnknown && (price != 0.0)) append("+?")
    if (priceIsOverride) append("*")
}

@Composable
fun Price(priceInfo: ItemsPriceInfo?, alignment: TextAlign = TextAlign.Start, modifier: Modifier = Modifier) {
    // A null priceInfo means prices are not available yet.
    Text(
        text = priceInfo?.text() ?: "Fetching…",
        textAlign = alignment,
        maxLines = 1,
        modifier = modifier,
    )
}

/**
 * The price of [eveItemType], as the current prices give it.
 */
@Composable
fun ItemPrice(eveItemType: EveItemType, alignment: TextAlign = TextAlign.End, modifier: Modifier = Modifier) {
    // Shows "Fetching…" both when there are no prices and when this type has no price info.
    Text(
        text = IxlavikContext.eveItemPrices?.priceInfoOf(eveItemType)?.text() ?: "Fetching…",
        textAlign = alignment,
        maxLines = 1,
        modifier = modifier,
    )
}

/**
 * The price column of a slot row, shown when the settings say prices are shown in the editor.
 */
@Composable
fun GridScope.GridRowScope.PriceCell(itemType: EveItemType?) {
    // Adds no cell when prices are hidden or the slot holds no item, so the price column stays
    // empty.
    if (!IxlavikContext.settings.prices.showInFitEditor || (itemType == null))
        return
    cell(GridCols.PRICE) {
        ItemPrice(itemType, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * The label of the slot an implant or a booster goes into, e.g. "Slot 3".
 */
fun slotName(itemType: EveItemType): String = when (itemType) {
    is ImplantType -> "Slot ${itemType.slot}"
    is BoosterType -> "Slot ${itemType.slot}"
    else -> ""
}

/**
 * A suggested item of a selector: its icon, its name and, when the settings say so, its price.
 */
@Composable
fun RowScope.DefaultSuggestedEveItemTypeContent(itemType: EveItemType, query: String) {
    DefaultSuggestedEveItemTypeIcon(itemType)
    // The name is cut to one line with an ellipsis. The query is not used.
    Text(itemType.name, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
    if (IxlavikContext.settings.prices.showInFitEditorSuggestedItems) {
        HSpacer(IxlavikTheme.spacing.medium)
        // The fixed width keeps prices in one column across suggested rows. ItemPrice aligns to
        // the end by default.
        ItemPrice(itemType, modifier = Modifier.width(IxlavikTheme.sizes.fitEditorSuggestedItemsPriceWidth))
    }
}
