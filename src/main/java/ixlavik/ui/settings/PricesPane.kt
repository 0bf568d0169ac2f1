/*
 * Shows two checkboxes that write straight to the price settings, then the user's price overrides
 * once eveItemPrices is available. PriceOverrides resolves each override's item id to an item
 * type, sorts the pairs by name and lists them with edit and remove actions. Adding or editing
 * opens PriceOverrideDialog, which collects an item and a non-negative price and saves them
 * through setOverride.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import compose.input.ClickCount
import compose.input.onMousePress
import eve.data.EveItemType
import ixlavik.EveItemPrices
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.SingleLineText
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.IskTextField
import ixlavik.ui.widgets.ItemSelectionField
import ixlavik.ui.widgets.ItemSelectionTextFieldProvider
import ixlavik.ui.widgets.OutlinedTextField
import java.text.DecimalFormat

/**
 * Where prices are shown, and the user's own prices of items, which replace the market's.
 */
@Composable
internal fun PricesPane() {
    val pricesSettings = IxlavikContext.settings.prices
    Column(
        modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.large),
    ) {
        Column {
            CheckboxedText(
                text = "Show prices in the fit editor",
                checked = pricesSettings.showInFitEditor,
                onCheckChanged = { pricesSettings.showInFitEditor = it },
            )
            CheckboxedText(
                text = "Show prices of suggested items in the fit editor",
                checked = pricesSettings.showInFitEditorSuggestedItems,
                onCheckChanged = { pricesSettings.showInFitEditorSuggestedItems = it },
            )
        }
        Text("Price Overrides", style = IxlavikTheme.textStyles.mediumHeading)
        val prices = IxlavikContext.eveItemPrices
        if (prices == null) {
            Text("Loading prices…")
        } else {
            // weight(1f) lets the override list take the column's remaining height.
            PriceOverrides(prices, Modifier.weight(1f))
        }
    }
}

/**
 * Groups thousands and keeps at most two decimals, using the default locale's symbols: 1234567.891
 * formats as 1,234,567.89 and 50 as 50.
 */
private val PriceFormat = DecimalFormat("#,###.##")

@Composable
private fun PriceOverrides(prices: EveItemPrices, modifier: Modifier) {
    val eveData = IxlavikContext.eveData
    // Overrides whose item id has no item type in the data are left out of the list.
    val overrides = prices.overrides.mapNotNull { (itemId, price) ->
        eveData.itemTypeOrNull(itemId)?.let { it to price }
    }.sortedBy { it.first.name }
    // Kept as a state holder, not a delegate, so that selectItemTypeOnClick can be passed the
    // holder itself.
    val editedItemTypeState = remember { mutableStateOf<EveItemType?>(null) }
    var isAddingOverride by remember { mutableStateOf(false) }

    IxlavikTheme.RaisedButtonWithText(text = "Add Override", onClick = { isAddingOverride = true })
    if (overrides.isEmpty()) {
        Text("No price overrides", style = IxlavikTheme.textStyles.detailedText())
    }
    LazyColumn(modifier) {
        // Keyed by item id so rows keep their identity when the sorted list changes.
        itemsIndexed(overrides, key = { _, (itemType, _) -> itemType.itemId }) { index, (itemType, price) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .onMousePress(clickCount = ClickCount.DOUBLE, onPress = selectItemTypeOnClick(itemType, editedItemTypeState))
                    .padding(horizontal = IxlavikTheme.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SingleLineText(itemType.name, Modifier.weight(1f))
                SingleLineText("${PriceFormat.format(price)} ISK", Modifier.padding(horizontal = IxlavikTheme.spacing.medium))
                // Double-clicking the row and clicking the edit icon both go through
                // selectItemTypeOnClick with the same item and holder.
                Row(Modifier.clickable(onClick = selectItemTypeOnClick(itemType, editedItemTypeState))) {
                    EditOverrideIcon(itemType, IxlavikTheme.spacing.xxsmall)
                }
                Row(Modifier.clickable { prices.setOverride(itemType, null) }) {
                    RemoveOverrideIcon(itemType, IxlavikTheme.spacing.xxsmall)
                }
            }
        }
    }

    val editedItemType = editedItemTypeState.value
    // One dialog covers both cases: it edits when an item is set and adds otherwise. Dismissing
    // clears both flags, so it closes either way.
    if (isAddingOverride || editedItemType != null) {
        PriceOverrideDialog(
            itemType = editedItemType,
            prices = prices,
            onDismiss = {
                isAddingOverride = false
                editedItemTypeState.value = null
            },
        )
    }
}

/**
 * Edits the override price of [itemType], or, when it is null, asks for an item and its price.
 */
@Composable
internal fun PriceOverrideDialog(itemType: EveItemType?, prices: EveItemPrices, onDismiss: () -> Unit) {
    // Both start from the passed item, so editing pre-fills that item's current price from prices.
    var selectedItemType by remember { mutableStateOf(itemType) }
    var price by remember { mutableStateOf(itemType?.let { prices[it] }) }
    val itemSelectionFieldFocusRequester = remember { FocusRequester() }
    val priceFieldFocusRequester = remember { FocusRequester() }
    // Only items with a market group can be chosen, and this map is remembered once per dialog.
    // Items sharing a name keep the last one associateBy sees.
    val marketItemTypeByName = remember {
        IxlavikContext.eveData.itemTypes.filter { it.marketGroup != null }.associateBy { it.name }
    }
    // The double-bang casts rely on confirmEnabled, which keeps Save disabled until both an item
    // and a price are set.
    InnerDialog(
        title = if (itemType == null) "Add Price Override" else "Edit Price Override",
        confirmText = "Save",
        onConfirm = { prices.setOverride(selectedItemType!!, price!!) },
        confirmEnabled = selectedItemType != null && price != null,
        onDismiss = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)) {
            // In edit mode the item is read-only. Picking an item fills the price from prices only
            // when none has been entered, so a typed price survives a change of item. Picking a
            // suggestion moves focus to the price field.
            ItemSelectionField(
                itemTypeByName = marketItemTypeByName,
                modifier = Modifier.width(320.dp).focusRequester(itemSelectionFieldFocusRequester),
                readOnly = itemType != null,
                initialItem = itemType,
                autoSuggest = { IxlavikContext.autoSuggest.allMarketItems(it).orEmpty() },
                onItemSelected = {
                    selectedItemType = it
                    if (it != null && price == null) price = prices[it]
                },
                onSuggestedItemSelected = { priceFieldFocusRequester.requestFocus() },
                textFieldProvider = ItemSelectionTextFieldProvider.OutlinedTextField(label = { Text("Item") }),
            )
            IskTextField(
                value = price,
                onValueChange = { price = it },
                constraint = { it >= 0 },
                constraintFailureMessage = { "The price can't be negative" },
                modifier = Modifier.width(320.dp).focusRequester(priceFieldFocusRequester),
                label = { Text("Price") },
            )
        }
    }
    // Runs once, after the first composition has attached both focus requesters, which must happen
    // before focus can be requested.
    LaunchedEffect(Unit) {
        requestFocusOnOpen(itemType, itemSelectionFieldFocusRequester, priceFieldFocusRequester)
    }
}
