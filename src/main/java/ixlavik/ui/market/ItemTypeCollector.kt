/*
 * Adapts a callback to a flow collector, passing each emitted item type, null included, straight
 * to it.
 */
package ixlavik.ui.market

import eve.data.EveItemType
import kotlinx.coroutines.flow.FlowCollector

internal class ItemTypeCollector(
    private val onItemTypeSelected: (EveItemType?) -> Unit
) : FlowCollector<EveItemType?> {

    override suspend fun emit(itemType: EveItemType?) {
        onItemTypeSelected(itemType)
    }
}
