/*
 * Shows the market browser window only while the window manager's saved state is Open, laid out in
 * three panels: a searchable market-group tree on the left, and in the middle the items of the
 * chosen leaf group above an info view of the chosen item. Selection flows one way: the tree
 * reports a leaf group into displayedMarketGroupItem, which supplies the list's item types, and a
 * pick in the list sets selectedItemType for the info view. Search text is turned into a set of
 * allowed items off the main thread, and the tree filters and enables itself from that set.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPosition
import compose.utils.requestInitialFocus
import compose.widgets.LocalSnackbarHostState
import compose.widgets.ProvideLocalSnackbarHostState
import eve.data.EveItemType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.SimpleSavedWindowState
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.EveItemTypeInfo
import ixlavik.ui.ItemInfoPage
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.ThreePanelScaffold

@Composable
fun MarketTreeWindow() {
	val windowManager = LocalIxlavikWindowManager.current
	val state = windowManager.marketTreeWindowState
	// Any state other than Open takes the window out of composition, so it exists only while the
	// manager holds an Open state.
	if (state !is SimpleSavedWindowState.Open) {
		return
	}
	val windowState = rememberWindowStateAndUpdateSettings(
		windowSettings = state.windowSettings,
		defaultPosition = { WindowPosition.PlatformDefault },
		defaultSize = { IxlavikTheme.sizes.marketTreeWindowDefaultSize }
	)
	IxlavikWindow(
		onCloseRequest = windowManager::closeMarketTreeWindow,
		state = windowState,
		title = "Market"
	) {
		MarketTreeWindowContent(Modifier.fillMaxSize())
		// Keyed on both state and window, so the current ComposeWindow is stored into the state
		// again whenever either one changes.
		LaunchedEffect(state, window) { syncMarketTreeWindow(state, window) }
	}
}

/**
 * Lets the window manager reach the market window, to bring it to the front.
 */
private fun syncMarketTreeWindow(state: SimpleSavedWindowState.Open, window: ComposeWindow) {
	state.window = window
}

/**
 * Pages offered by the info panel, in this order.
 */
private val ItemInfoPages = listOf(
	ItemInfoPage.overview,
	ItemInfoPage.attributes,
	ItemInfoPage.skillRequirements,
)

@Composable
internal fun MarketTreeWindowContent(modifier: Modifier) = ProvideLocalSnackbarHostState {
	var displayedMarketGroupItem by remember { mutableStateOf<MarketTreeGroupItem?>(null) }
	val snackbarHostState = LocalSnackbarHostState.current
	ThreePanelScaffold(
		modifier,
		left = {
			MarketTreeWithSearchField(
				onLeafMarketGroupSelected = { displayedMarketGroupItem = it },
				modifier = Modifier.width(IxlavikTheme.sizes.marketTreeWidth).fillMaxHeight()
			)
		},
		middle = {
			Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)) {
				// Not keyed on the displayed group, so the chosen item stays shown after switching
				// groups until a new item is picked from the list.
				var selectedItemType by remember { mutableStateOf<EveItemType?>(null) }
				// Remembered per group, so the list gets the same itemTypes value until a
				// different group is shown; it is null before any group is chosen.
				val itemTypes = remember(displayedMarketGroupItem) { displayedMarketGroupItem?.itemTypes }
				val marketGroup = displayedMarketGroupItem?.marketGroup
				// With weights 3f and 2f, the list takes three fifths of the column's height and
				// the info view takes two fifths.
				MarketGroupItemsList(
					itemTypes = itemTypes,
					marketGroup = marketGroup,
					onItemTypeSelected = { selectedItemType = it },
					modifier = Modifier.fillMaxWidth().weight(3f)
				)
				EveItemTypeInfo(
					item = selectedItemType,
					pages = ItemInfoPages,
					modifier = Modifier.fillMaxWidth().weight(2f),
					backgroundColor = IxlavikTheme.colors.threePanelScaffold().sideBackground
				)
			}
		},
		snackbarHostState = snackbarHostState
	)
}

@Composable
private fun MarketTreeWithSearchField(
	onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit,
	modifier: Modifier
) {
	Column(modifier) {
		var searchText by remember { mutableStateOf("") }
		SearchField(
			searchText = searchText,
			label = "Item name",
			modifier = Modifier
				.fillMaxWidth()
				.padding(
					top = IxlavikTheme.spacing.verticalEdgeMargin,
					bottom = IxlavikTheme.spacing.small
				)
				.padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
			focusRequester = Modifier.requestInitialFocus(),
			onSetText = { searchText = it }
		)
		val allItemsAutoSuggest = IxlavikContext.autoSuggest.allMarketItems
		// Restarts on every change of searchText and cancels the lookup still running. Until the
		// new result arrives, the previous value remains, starting from null.
		val allowedItemsBySearch = produceState<Set<EveItemType>?>(null, searchText) {
			withContext(Dispatchers.Default) {
				value = allItemsAutoSuggest(searchText)?.toSet()
			}
		}.value
		// A null set lets every item through but disables the tree. A result of {A, B} lets only A
		// and B through.
		MarketTree(
			onLeafMarketGroupSelected = onLeafMarketGroupSelected,
			allowItem = { allowedItemsBySearch?.contains(it) ?: true },
			enabled = allowedItemsBySearch != null,
			modifier = Modifier.weight(1f)
		)
	}
}
