package ixlavik.ui.market

import androidx.compose.runtime.snapshotFlow
import compose.widgets.SingleItemListSelectionModel
import eve.data.EveItemType

/**
 * Observes changes to [itemTypeSelectionModel] and notifies [onItemTypeSelected] whenever
 * the selected item type changes.
 */
private class ItemTypeSelectionObserver(
    private val itemTypeSelectionModel: SingleItemListSelectionModel<EveItemType>,
    private val onItemTypeSelected: (EveItemType?) -> Unit
) {
    /**
     * Suspends until the calling coroutine is cancelled; snapshotFlow drops repeated equal
     * selections, so the callback runs only on change.
     */
    suspend fun observe() {
        snapshotFlow { itemTypeSelectionModel.selectedItem() }
            .collect(ItemTypeCollector(onItemTypeSelected))
    }
}
