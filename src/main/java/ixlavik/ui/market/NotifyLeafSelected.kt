/*
 * Passes the tree's selected node to the callback only when it is a leaf; a branch or no selection
 * does nothing.
 */
package ixlavik.ui.market

import compose.widgets.TreeListNode
import compose.widgets.TreeListState

internal fun notifyLeafSelected(
    state: TreeListState<VisualMarketGroup, VisualMarketGroup>,
    onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit
) {
    val node = state.selectedNode
    if (node is TreeListNode.Leaf) {
        onLeafMarketGroupSelected(node.value)
    }
}
