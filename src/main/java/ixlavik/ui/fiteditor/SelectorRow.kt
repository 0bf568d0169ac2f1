/*
 * Builds the editing row of a fit-editor slot inside a grid. The row is a Selector text field with
 * auto-suggestions and, when market groups are given, a search button that opens a MiniMarketTree
 * in a dropdown. Both ways of picking end in the same two calls: onSelected with an empty query
 * and a flag telling which way was used, then onSlotSelected. The shared showMarketTree state also
 * keeps the text field's loss of focus to the open tree from counting as cancelled editing.
 * ItemSelectorRow narrows this to item types without a tree.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.widgets.GridScope
import compose.widgets.IconButton
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.market.MiniMarketTree
import ixlavik.ui.widgets.Selector

/**
 * The row of a slot being edited: a text field whose text is looked up with [autoSuggest], and a
 * button opening a market tree of [marketGroups] (only items passing [itemFilter] can be picked
 * there). A chosen item goes to [onSlotSelected].
 */
@Composable
fun <T : Any> GridScope.GridRowScope.SelectorRow(
    onSlotSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    autoSuggest: suspend (String) -> List<T>?,
    nameOf: (T) -> String,
    onSelected: (item: T, query: String, fromMarketTree: Boolean) -> Unit = { _, _, _ -> },
    marketGroups: List<MarketGroup> = emptyList(),
    itemFilter: (EveItemType) -> Boolean = { true },
    placeholder: String,
    showInfo: Boolean = false,
    suggestedItemContent: @Composable RowScope.(T, String) -> Unit = { item, _ ->
        (item as? EveItemType)?.let { DefaultSuggestedEveItemTypeIcon(it) }
        Text(nameOf(item), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
    },
) {
    // Null when no enclosing fit editor provides a selection model; selectNextPrimaryRow then does
    // nothing.
    val selectionModel = LocalSlotSelectionModel.current
    // Kept with remember so the dropdown stays open across recompositions until a pick or a
    // dismissal closes it.
    var showMarketTree by remember { mutableStateOf(false) }
    // The span is one column wider when there are no market groups, so the text field also takes
    // the column the search button would otherwise use.
    cell(GridCols.STATE_ICON, colSpan = if (marketGroups.isEmpty()) GridCols.LAST + 1 else GridCols.LAST) {
        // A suggestion picked here is reported with an empty query and fromMarketTree = false,
        // before onSlotSelected.
        Selector(
            modifier = Modifier.fillMaxWidth(),
            onItemSelected = { item: T ->
                onSelected(item, "", false)
                onSlotSelected(item)
            },
            // The text field loses the focus to the market tree while it is open
            onEditingCancelled = { if (!showMarketTree) onEditingCancelled() },
            autoSuggest = { query -> autoSuggest(query).orEmpty() },
            autoSuggestItemToString = nameOf,
            suggestedItemContent = suggestedItemContent,
            suggestedItemsFooter = if (showInfo) {
                { Text("Type a name, or a part of each word of it", style = IxlavikTheme.textStyles.footnote) }
            } else null,
            hint = placeholder,
            selectNextPrimaryRow = { selectionModel?.selectNextPrimaryRow() },
        )
    }
    // The button and its tree exist only with market groups, which matches the narrower span of
    // the text field above.
    if (marketGroups.isNotEmpty()) {
        cell(GridCols.LAST) {
            Box {
                // The button cannot take focus, so it stays out of the keyboard focus order of the
                // row.
                IconButton(onClick = { showMarketTree = true }, modifier = Modifier.focusProperties { canFocus = false }) {
                    Icons.Search()
                }
                // Dismissing the dropdown only hides it; no selection is reported and editing is
                // not cancelled.
                DropdownMenu(expanded = showMarketTree, onDismissRequest = { showMarketTree = false }) {
                    // On a pick, the tree is closed first, then the item is reported like a
                    // text-field pick.
                    MiniMarketTree(
                        marketGroups = marketGroups,
                        contentDescription = placeholder,
                        onlyAllowSelectingTypeIf = itemFilter,
                        onSelected = { itemType ->
                            showMarketTree = false
                            @Suppress("UNCHECKED_CAST")
                            (itemType as? T)?.let {
                                // The same pair of calls as the text-field path, but with
                                // fromMarketTree = true.
                                onSelected(it, "", true)
                                onSlotSelected(it)
                            }
                        },
                        { showMarketTree = false },
                        modifier = Modifier.size(320.dp, 400.dp),
                    )
                }
            }
        }
    }
}

/**
 * A [SelectorRow] of item types without a market tree, whose suggestions show [suggestionText].
 */
@Composable
fun <T : EveItemType> GridScope.GridRowScope.ItemSelectorRow(
    onItemSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    autoSuggest: suspend (String) -> List<T>?,
    suggestionText: (T) -> String = { it.name },
    suggestedItemContent: @Composable RowScope.(T, String) -> Unit = { item, _ -> DefaultSuggestedEveItemTypeIcon(item) },
    placeholder: String,
) {
    // No market groups are passed, so there is no search button and the field spans the whole row;
    // each suggestion shows the caller's content followed by suggestionText of the item.
    SelectorRow(
        onSlotSelected = onItemSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        nameOf = { it.name },
        placeholder = placeholder,
        suggestedItemContent = { item, query ->
            suggestedItemContent(item, query)
            Text(suggestionText(item), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
    )
}

/**
 * The selection model of the fit editor showing the row, if any.
 */
val LocalSlotSelectionModel = androidx.compose.runtime.compositionLocalOf<SlotSelectionModel?> { null }

/**
 * The market groups whose items go into [IxlavikContext]'s game data's ship equipment.
 */
internal val shipEquipmentMarketGroups: List<MarketGroup>
    get() = listOf(IxlavikContext.eveData.marketGroups.shipEquipment)
