/*
 * Renders the item types of one market group as a scrollable, keyboard-navigable grid whose
 * columns, sort order and row layout come from a kind inferred from the items. kind classifies the
 * list, first by item class and then by where the market group sits in the tree; both
 * sortedForDisplay and MarketGroupItemsList sort with that kind's comparator. Selection lives in a
 * single-item selection model, and a snapshotFlow forwards each non-null selection to
 * onItemTypeSelected. A context-menu gesture selects its row and opens a menu at the pointer
 * position, mapped into the outer Column's coordinates. The copy shortcut and the menu's Copy item
 * both put the selected item's name on the clipboard and show a snackbar.
 */
package ixlavik.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.input.onOpenContextMenuGesture
import compose.utils.bringIntoViewWhenSelectedWithMargins
import compose.utils.close
import compose.utils.requestFocusWhenMousePressed
import compose.utils.setText
import compose.widgets.GridScope
import compose.widgets.LocalSnackbarHostState
import compose.widgets.ScrollShadow
import compose.widgets.ContentWithScrollbar
import compose.widgets.SimpleGrid
import compose.widgets.SimpleGridHeaderRow
import compose.widgets.SingleItemListSelectionModel
import compose.widgets.SingleLineText
import compose.widgets.SnackbarHostState
import compose.widgets.moveSelectionWithKeys
import compose.widgets.rememberSingleItemSelectionModel
import eve.data.EveData
import eve.data.EveItemType
import eve.data.MarketGroup
import eve.data.MarketGroups
import eve.data.ModuleSlotType
import eve.data.asCalibration
import eve.data.asCpu
import eve.data.asPower
import eve.data.asVolume
import eve.data.typeid.isCapBooster
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.TextCell
import ixlavik.ui.widgets.emptyIcon

/**
 * True only when marketGroup is non-null and group is one of its ancestors according to
 * isAncestorOf, so a null market group never matches.
 */
private fun isDescendentOf(marketGroup: MarketGroup?, marketGroups: MarketGroups, group: MarketGroup) = marketGroup != null && marketGroups.isAncestorOf(group, marketGroup)

/**
 * The first matching branch wins, so order matters. Rigs are also ModuleTypes, so the rig test
 * must come before the module test; a list of rigs plus one non-rig module yields module. The
 * empty check comes first because all() is true on an empty list and would otherwise classify it
 * as rig.
 */
private fun kind(eveData: EveData, items: List<EveItemType>, marketGroup: MarketGroup?): EveItemKind<*> {
    return if (items.isEmpty()) {
        EveItemKind.other
    } else {
        val marketGroups = eveData.marketGroups
        when {
            items.all { it is ModuleType && it.slotType == ModuleSlotType.RIG } -> EveItemKind.rig
            items.all { it is ModuleType } -> EveItemKind.module
            items.all { it is ShipType } -> EveItemKind.ship
            items.all { it is DroneType } -> EveItemKind.drone
            items.all { it is ChargeType && isCapBooster(eveData, it) } -> EveItemKind.capBoosterCharge
            // The ancestry tests are reached only when the items are not uniformly one of the
            // classes above. A mixed list under the filaments group therefore yields filaments.
            isDescendentOf(marketGroup, marketGroups, marketGroups.filaments) -> EveItemKind.filaments
            isDescendentOf(marketGroup, marketGroups, marketGroups.attributeEnhancers) -> EveItemKind.attributeEnhancer
            else -> EveItemKind.other
        }
    }
}

/**
 * Returns a new sorted list and leaves the receiver unchanged. parentMarketGroup only matters when
 * the items fall through to the filaments or attribute-enhancer tests.
 */
fun List<EveItemType>.sortedForDisplay(parentMarketGroup: MarketGroup?): List<EveItemType> {
    val eveData = IxlavikContext.eveData
    return sortedWith(kind(eveData, this, parentMarketGroup).itemComparator(eveData))
}

@Composable
private fun GridScope.GridRowScope.IconAndNameItemCells(itemType: EveItemType) {
    // Columns 0 and 1 always hold the icon and name. The kind-specific row composables below add
    // cells from index 2 onward, and those indices must match the kind's columnWidths.
    cell(0) {
        Icons.EveItemType(itemType, Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize))
    }
    cell(1) {
        SingleLineText(itemType.name)
    }
}

@Composable
internal fun GridScope.GridRowScope.DefaultItemCells(itemType: EveItemType) {
    IconAndNameItemCells(itemType)
}

@Composable
internal fun GridScope.GridRowScope.ShipItemCells(shipType: ShipType) {
    IconAndNameItemCells(shipType)
    // Columns 2, 3 and 4 show the high, med and low slot counts, in that order.
    cell(2) { Text(shipType.fitting.slots.high.toString()) }
    cell(3) { Text(shipType.fitting.slots.med.toString()) }
    cell(4) { Text(shipType.fitting.slots.low.toString()) }
}

@Composable
internal fun GridScope.GridRowScope.AttributeEnhancingImplant(implantType: ImplantType) {
    IconAndNameItemCells(implantType)
    // A bonus of 3 shows as "+3"; a null bonus leaves the cell empty.
    cell(2) { Text(implantType.skillLearningBonus?.let { "+$it" } ?: "") }
}

@Composable
internal fun GridScope.GridRowScope.ModuleItemRow(moduleType: ModuleType) {
    IconAndNameItemCells(moduleType)
    cell(2) { Text(moduleType.slotType.slotName) }
    // A null power or CPU need yields an empty cell through orEmpty rather than the text "null".
    cell(3) { Text(moduleType.powerNeed?.asPower(false).orEmpty()) }
    cell(4) { Text(moduleType.cpuNeed?.asCpu(false).orEmpty()) }
}

@Composable
internal fun GridScope.GridRowScope.RigItemRow(moduleType: ModuleType) {
    IconAndNameItemCells(moduleType)
    // A null calibration need leaves the cell empty.
    cell(2) { Text(moduleType.calibrationNeed?.asCalibration(false).orEmpty()) }
}

@Composable
internal fun GridScope.GridRowScope.CapBoosterChargeItemRow(chargeType: ChargeType) {
    IconAndNameItemCells(chargeType)
    cell(2) { Text(chargeType.volume.asVolume(false)) }
}

/**
 * The clipboard is set immediately. showSnackbar is launched in the scope because it suspends, so
 * this function returns before the snackbar is dismissed.
 */
private fun copyToClipboard(item: EveItemType, clipboard: Clipboard, coroutineScope: CoroutineScope, snackbarHostState: SnackbarHostState) {
    clipboard.setText(item.name)
    coroutineScope.launch { snackbarHostState.showSnackbar("Copied \"${item.name}\" to clipboard") }
}

@Composable
private fun menuItem(
    itemTypeSelectionModel: SingleItemListSelectionModel<EveItemType>,
    contextMenuState: DropdownMenuState,
    text: String,
    icon: @Composable () -> Unit = emptyIcon,
    keyShortcut: KeyShortcut? = null,
    action: (EveItemType) -> Unit,
) {
    // Both lambdas are remembered so MenuItem receives stable instances across recompositions.
    // select acts on whatever item is selected when the menu item fires, and does nothing if no
    // item is selected.
    val close = remember(contextMenuState) { { contextMenuState.close() } }
    val select: () -> Unit = remember(itemTypeSelectionModel, action) { { itemTypeSelectionModel.selectedItem()?.let(action) } }
    MenuItem(text, true, icon, keyShortcut, true, 0.dp, close, select)
}

@Composable
fun MarketGroupItemsList(itemTypes: List<EveItemType>?, marketGroup: MarketGroup?, onItemTypeSelected: (EveItemType) -> Unit, modifier: Modifier) {
    // A null list means no group is chosen. An empty list takes the else branch and renders an
    // empty grid of kind other.
    if (itemTypes == null) {
        Box(modifier.padding(IxlavikTheme.spacing.edgeMargins), contentAlignment = Alignment.TopStart) {
            Text("No market group selected", Modifier.align(Alignment.Center))
        }
    } else {
        val eveData = IxlavikContext.eveData
        // Classification and sorting rerun only when marketGroup or itemTypes change. The kind and
        // the sorted list are computed together, so the comparator always matches the columns
        // shown.
        val (itemKind, sortedItemTypes) = remember(marketGroup, itemTypes) {
            val kind = kind(eveData, itemTypes, marketGroup)
            kind to itemTypes.sortedWith(kind.itemComparator(eveData))
        }
        // Holds the Column's latest layout coordinates. onGloballyPositioned writes it and the
        // context-menu gesture reads it; because it is a plain local var and not Compose state,
        // these writes cause no recomposition.
        var dropdownContainerCoordinates: LayoutCoordinates? = remember { null }
        Column(modifier.onGloballyPositioned { dropdownContainerCoordinates = it }, Arrangement.Top, Alignment.Start) {
            // Opening the menu mutates status on the DropdownMenuState held here, and ContextMenu
            // reads that same instance.
            val contextMenuState = remember { mutableStateOf(DropdownMenuState()) }
            val itemTypeSelectionModel = rememberSingleItemSelectionModel(sortedItemTypes)

            // Header row //

            itemKind.columnNames?.let { columnNames ->
                val columnAlignment = remember(itemKind.columnAlignments) { itemKind.columnAlignments::get }
                // The header appears only when the kind defines columnNames. Null names become
                // empty cells so that the header indices stay aligned with columnWidths.
                SimpleGridHeaderRow(
                    Modifier.padding(ITEM_LIST_HORIZONTAL_ROW_PADDING).padding(vertical = IxlavikTheme.spacing.medium),
                    itemKind.columnWidths,
                    columnAlignment = columnAlignment,
                ) {
                    columnNames.forEachIndexed { index, name -> if (name == null) EmptyCell(index) else TextCell(index, name) }
                }
            }

            // Read during composition so that the key handler and the menu action, which run later
            // outside composition, can use them.
            val clipboard = LocalClipboard.current
            val snackbarHostState = LocalSnackbarHostState.current
            val coroutineScope = rememberCoroutineScope()

            ContentWithScrollbar {
                ScrollShadow(scrollState, true, true)
                // The top edge margin is added only when there is no header, since the header
                // already has its own vertical padding.
                val modifier = Modifier.verticalScroll(scrollState)
                    .padding(top = if (itemKind.columnNames == null) IxlavikTheme.spacing.verticalEdgeMargin else 0.dp)
                    .requestFocusWhenMousePressed()
                    .moveSelectionWithKeys(itemTypeSelectionModel, { 10 })
                    .onKeyShortcut(KeyShortcut.copyToClipboard) { itemTypeSelectionModel.selectedItem()?.let { copyToClipboard(it, clipboard, coroutineScope, snackbarHostState) } }
                // Uses the same alignment lookup as the header, so each header cell lines up with
                // its column.
                val columnAlignment = remember(itemKind.columnAlignments) { itemKind.columnAlignments::get }
                SimpleGrid(
                    itemKind.columnWidths,
                    itemTypeSelectionModel,
                    modifier = modifier,
                    defaultRowModifier = Modifier.padding(ITEM_LIST_HORIZONTAL_ROW_PADDING).height(IxlavikTheme.sizes.marketTreeItemHeight),
                    columnAlignment = columnAlignment
                ) {
                    // Each row's index is its position in sortedItemTypes, and the alternating
                    // background is keyed on that index.
                    sortedItemTypes.forEachIndexed { index, itemType ->
                        var rowBounds: LayoutCoordinates? = remember { null }
                        row(
                            index = index,
                            modifier = Modifier
                                .onGloballyPositioned { rowBounds = it }
                                .background(IxlavikTheme.colors.alternatingRowBackground(index))
                                .bringIntoViewWhenSelectedWithMargins()
                                .onOpenContextMenuGesture { position ->
                                    itemTypeSelectionModel.selectItem(itemType)
                                    // The menu opens only once both the Column and the row have
                                    // been laid out. localPositionOf converts the row-local
                                    // pointer position into Column coordinates, where the
                                    // ContextMenu is placed. The row is selected first so that the
                                    // menu acts on the clicked item.
                                    dropdownContainerCoordinates?.let { containerCoords ->
                                        rowBounds?.let { bounds ->
                                            contextMenuState.value.status = DropdownMenuState.Status.Open(containerCoords.localPositionOf(bounds, position))
                                        }
                                    }
                                }
                                .then(defaultRowModifier),
                        ) {
                            // The kind supplies the row composable, for example ship rows with
                            // slot counts or rig rows with calibration.
                            with(itemKind) { ItemRow(itemType) }
                        }
                    }
                }
                // Restarts only if the selection model instance changes. snapshotFlow emits only
                // when the value changes, so reselecting the current item does not fire again, and
                // filterNotNull means a cleared selection is never reported.
                LaunchedEffect(itemTypeSelectionModel) {
                    snapshotFlow { itemTypeSelectionModel.selectedItem() }
                        .filterNotNull()
                        .collect { onItemTypeSelected(it) }
                }
            }

            // Offers the same copy action as the grid's key shortcut and shows that shortcut
            // beside it.
            ContextMenu(contextMenuState.value) {
                menuItem(itemTypeSelectionModel, contextMenuState.value, text = "Copy", icon = { Icons.Copy() }, keyShortcut = KeyShortcut.copyToClipboard) {
                    copyToClipboard(it, clipboard, coroutineScope, snackbarHostState)
                }
            }
        }
    }
}

/**
 * Shared by the header and the rows so that their columns line up. The end side gets an extra
 * small spacing beyond the edge margin.
 */
private val ITEM_LIST_HORIZONTAL_ROW_PADDING = PaddingValues(start = IxlavikTheme.spacing.horizontalEdgeMargin, end = IxlavikTheme.spacing.horizontalEdgeMargin + IxlavikTheme.spacing.small)
