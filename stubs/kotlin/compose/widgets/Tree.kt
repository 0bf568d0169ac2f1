// Stand-in for the UI helper library's tree list (`compose.widgets`: TreeListNode, TreeListState,
// TreeList), which no registry serves. Built on Compose's LazyColumn; the state is snapshot state.
package compose.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** A node of a tree: an inner node with children, or a leaf. */
sealed interface TreeListNode<out I, out L> {
    class Inner<I, L>(val value: I, val children: List<TreeListNode<I, L>>) : TreeListNode<I, L>

    class Leaf<I, L>(val value: L) : TreeListNode<I, L>
}

/** The nodes of a tree list, which inner nodes are expanded, and which node is selected. */
class TreeListState<I, L>(roots: List<TreeListNode<I, L>>) {
    var roots by mutableStateOf(roots)
    var selectedNode: TreeListNode<I, L>? by mutableStateOf(null)
    private val expanded = mutableStateListOf<TreeListNode.Inner<I, L>>()

    fun isExpanded(node: TreeListNode.Inner<I, L>) = node in expanded

    fun toggleExpanded(node: TreeListNode.Inner<I, L>) {
        if (!expanded.remove(node)) expanded.add(node)
    }

    /** The shown nodes, in order, each with its depth: the roots and the children of expanded nodes. */
    fun visibleNodes(): List<Pair<TreeListNode<I, L>, Int>> = buildList {
        fun addAll(nodes: List<TreeListNode<I, L>>, depth: Int) {
            for (node in nodes) {
                add(node to depth)
                if (node is TreeListNode.Inner && isExpanded(node)) addAll(node.children, depth + 1)
            }
        }
        addAll(roots, 0)
    }
}

/**
 * The visible nodes of [state], each drawn by [nodeContent] with its depth. Clicking a node selects
 * it, and also expands or collapses an inner node.
 */
@Composable
fun <I, L> TreeList(
    state: TreeListState<I, L>,
    modifier: Modifier = Modifier,
    nodeContent: @Composable (node: TreeListNode<I, L>, depth: Int, isSelected: Boolean) -> Unit,
) {
    LazyColumn(modifier) {
        items(state.visibleNodes()) { (node, depth) ->
            androidx.compose.foundation.layout.Box(
                Modifier.clickable {
                    state.selectedNode = node
                    if (node is TreeListNode.Inner) state.toggleExpanded(node)
                }
            ) {
                nodeContent(node, depth, node == state.selectedNode)
            }
        }
    }
}
