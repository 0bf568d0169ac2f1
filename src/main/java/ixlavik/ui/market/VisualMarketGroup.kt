/*
 * Wraps a market group as a node of a display tree, holding its parent, mutable children and the
 * market groups whose item types it shows. Item types come from those groups plus extraItemTypes,
 * passed through the optional filter, and isEmpty checks the same sources without building the
 * list.
 */
package ixlavik.ui.market

import eve.data.EveData
import eve.data.EveItemType
import eve.data.MarketGroup

/**
 * A [MarketGroup] with the added context of which children it has.
 */
class VisualMarketGroup(
    private val eveData: EveData,
    override val marketGroup: MarketGroup,
    val syntheticMarketGroup: SyntheticMarketGroup? = null,
    var parent: VisualMarketGroup?,
    val leaveRoomForExpandCollapseIcon: Boolean,
    val showMarketGroupIcon: Boolean,
    children: List<VisualMarketGroup>? = null,
    /** Extra item types that are displayed at this level, but not under any child. */
    var extraItemTypes: List<EveItemType> = emptyList(),
    var nameOverride: String? = null,
    /** Filter that gets applied to the [EveItemType]s of this group and its children. */
    val itemFilter: ((EveItemType) -> Boolean)?,
) : MarketTreeGroupItem {
    /**
     * When no children are passed, they are built from this node, the data and the filter; either
     * way the result is copied into a mutable list.
     */
    var children = (children ?: buildChildren(this, eveData, itemFilter)).toMutableList()
    /**
     * Synthetic nodes start with no item groups and leaf nodes show their own group's items. Nodes
     * with children get null, so their items come only from extraItemTypes.
     */
    var itemMarketGroups: List<MarketGroup>? = when {
        isSynthetic() -> mutableListOf()
        this.children.isEmpty() -> mutableListOf(marketGroup)
        else -> null
    }

    fun isSynthetic() = syntheticMarketGroup != null

    /**
     * Walks parent links upward starting above the given node, so a node is never its own
     * ancestor; reaching the root returns false.
     */
    fun isAncestorOf(visualMarketGroup: VisualMarketGroup): Boolean {
        var ancestor: VisualMarketGroup? = visualMarketGroup
        while (true) {
            ancestor = ancestor!!.parent
            if (ancestor == null) return false
            else if (ancestor == this) return true
        }
    }

    override val itemTypes: List<EveItemType>
        get() {
            val allItems = (itemMarketGroups ?: listOf())
                .flatMap { eveData.itemTypesByMarketGroup[it] ?: listOf() } +
                    extraItemTypes
            return itemFilter?.let(allItems::filter) ?: allItems
        }

    val name: String
        get() = nameOverride
            ?: syntheticMarketGroup?.name
            ?: marketGroup.name

    /**
     * True only when there are no children and no item group or extra type holds an item passing
     * the filter; e.g. a leaf whose two items both fail the filter counts as empty.
     */
    fun isEmpty(): Boolean {
        if (children.isNotEmpty()) {
            return false
        } else if (itemMarketGroups != null) {
            if (itemFilter == null) {
                if (itemMarketGroups!!.any { eveData.itemTypesByMarketGroup[it]?.isNotEmpty() == true }) {
                    return false
                }
            } else {
                if (itemMarketGroups!!.any { marketGroup ->
                        eveData.itemTypesByMarketGroup[marketGroup]?.any(itemFilter) == true
                    }
                ) {
                    return false
                }
            }
        }
        if (itemFilter == null) {
            if (extraItemTypes.isNotEmpty()) {
                return false
            }
        } else {
            if (extraItemTypes.any(itemFilter)) {
                return false
            }
        }
        return true
    }

    override fun toString(): String = name
}
