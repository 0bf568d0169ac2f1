/*
 * Turns the market group hierarchy into TreeListState nodes for two tree widgets. rootGroups wraps
 * the given top groups and drops empty ones, and buildChildren gives a group's sorted, non-empty
 * sub-groups. treeNode and MiniMarketTree's local node function walk group.children recursively
 * into nodes. MarketTree lists groups only and rebuilds its roots when its item filter changes.
 * MiniMarketTree also lists item types as leaves and reports picks of allowed items; both react to
 * selection by watching the state's selectedNode through snapshotFlow.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.TreeList
import compose.widgets.TreeListNode
import compose.widgets.TreeListState
import eve.data.EveData
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

/**
 * The children of [group] in the market tree: its market group's sub-groups that hold any item
 * [itemFilter] allows.
 */
fun buildChildren(
    group: VisualMarketGroup,
    eveData: EveData,
    itemFilter: ((EveItemType) -> Boolean)?,
): List<VisualMarketGroup> {
    if (group.isSynthetic())
        return emptyList()
    // Children are sorted by name, and each links back to group and copies its two icon flags, so
    // the flags set by rootGroups pass down every level built here. Groups the filter leaves empty
    // are dropped.
    return eveData.marketGroups.childrenOf(group.marketGroup)
        .sortedBy { it.name }
        .map { child ->
            VisualMarketGroup(
                eveData = eveData,
                marketGroup = child,
                parent = group,
                leaveRoomForExpandCollapseIcon = group.leaveRoomForExpandCollapseIcon,
                showMarketGroupIcon = group.showMarketGroupIcon,
                itemFilter = itemFilter,
            )
        }
        .filterNot { it.isEmpty() }
}

/**
 * The tree nodes of [group]: an inner node with its children, or a leaf when it has none.
 */
private fun treeNode(group: VisualMarketGroup): TreeListNode<VisualMarketGroup, VisualMarketGroup> =
    if (group.children.isEmpty()) TreeListNode.Leaf(group)
    else TreeListNode.Inner(group, group.children.map(::treeNode))

/**
 * The top-level groups of the market tree, holding only items [itemFilter] allows.
 */
private fun rootGroups(eveData: EveData, marketGroups: List<MarketGroup>, itemFilter: ((EveItemType) -> Boolean)?) =
    marketGroups.map { marketGroup ->
        VisualMarketGroup(
            eveData = eveData,
            marketGroup = marketGroup,
            parent = null,
            leaveRoomForExpandCollapseIcon = true,
            showMarketGroupIcon = false,
            itemFilter = itemFilter,
        )
    }.filterNot { it.isEmpty() }

/**
 * One row of a tree, indented by the large spacing times depth and faded to the disabled alpha
 * when not enabled. The optional icon comes before a single line of text, which turns semibold
 * when selected.
 */
@Composable
private fun TreeRow(text: String, depth: Int, isSelected: Boolean, enabled: Boolean = true, icon: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IxlavikTheme.sizes.marketTreeItemHeight)
            .padding(start = IxlavikTheme.spacing.large * depth)
            .alpha(if (enabled) 1f else ContentAlpha.disabled),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.invoke()
        Text(
            text = text,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            modifier = Modifier.padding(start = IxlavikTheme.spacing.xsmall),
        )
    }
}

/**
 * The market's tree of groups, with the items [allowItem] allows; selecting a group without
 * sub-groups reports it to [onLeafMarketGroupSelected].
 */
@Composable
fun MarketTree(
    onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit,
    allowItem: (EveItemType) -> Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val eveData = IxlavikContext.eveData
    // Remembered once with no roots; the effect below fills them.
    val state = remember { TreeListState<VisualMarketGroup, VisualMarketGroup>(emptyList()) }
    // Rebuilt when the filter (the search) changes; the tree starts collapsed again then.
    LaunchedEffect(allowItem) {
        state.roots = rootGroups(eveData, eveData.marketGroups.roots, allowItem).map(::treeNode)
    }
    LaunchedEffect(state) {
        // snapshotFlow emits the selection once at start and again whenever it changes. Each
        // emission is handed to notifyLeafSelected with the callback.
        snapshotFlow { state.selectedNode }.collect {
            notifyLeafSelected(state, onLeafMarketGroupSelected)
        }
    }
    // Disabling only fades the whole list, since rows use TreeRow's default enabled. Both node
    // kinds hold a VisualMarketGroup, so only its name is shown.
    TreeList(state, modifier.alpha(if (enabled) 1f else ContentAlpha.disabled)) { node, depth, isSelected ->
        val group = when (node) {
            is TreeListNode.Inner -> node.value
            is TreeListNode.Leaf -> node.value
        }
        TreeRow(group.name, depth, isSelected)
    }
}

/**
 * A small market tree of [marketGroups] and their items, for picking an item type; only items
 * [onlyAllowSelectingTypeIf] allows can be picked, and go to [onSelected]. [onDismiss] is called
 * when it is left without a pick (Escape).
 */
@Composable
fun MiniMarketTree(
    marketGroups: List<MarketGroup>,
    contentDescription: String,
    onlyAllowSelectingTypeIf: (EveItemType) -> Boolean,
    onSelected: (EveItemType) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val eveData = IxlavikContext.eveData
    // Rebuilt only when marketGroups changes. No item filter is applied, so every item is listed
    // and whether it can be picked is decided separately.
    val state = remember(marketGroups) {
        // Every group becomes an inner node, even one with no children. Its sub-groups come first,
        // then its item types sorted by name as leaves.
        fun node(group: VisualMarketGroup): TreeListNode<VisualMarketGroup, EveItemType> =
            TreeListNode.Inner(group, group.children.map(::node) + group.itemTypes.sortedBy { it.name }.map { TreeListNode.Leaf(it) })
        TreeListState(rootGroups(eveData, marketGroups, null).map(::node))
    }
    LaunchedEffect(state) {
        // Only leaves the predicate allows reach onSelected. Selecting a group or a disallowed
        // item moves the tree's selection but reports nothing.
        snapshotFlow { state.selectedNode }.collect { node ->
            if ((node is TreeListNode.Leaf) && onlyAllowSelectingTypeIf(node.value))
                onSelected(node.value)
        }
    }
    // Disallowed items are still listed, faded by enabled = false, each with its item type icon.
    TreeList(
        state = state,
        modifier = modifier
            .semantics { this.contentDescription = contentDescription }
            .onKeyShortcut(KeyShortcut.esc, action = onDismiss),
    ) { node, depth, isSelected ->
        when (node) {
            is TreeListNode.Inner -> TreeRow(node.value.name, depth, isSelected)
            is TreeListNode.Leaf -> TreeRow(
                text = node.value.name,
                depth = depth,
                isSelected = isSelected,
                enabled = onlyAllowSelectingTypeIf(node.value),
                icon = { Icons.EveItemType(node.value, Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize)) },
            )
        }
    }
}
