/*
 * Sorts ship types with the highest marginal cost first.
 */
package ixlavik.ui.tournaments

import eve.data.types.ShipType

/** Orders ship types by descending marginal cost. */
private class ShipTypeMarginalCostComparator(
    private val marginalCostByShipType: Map<ShipType, Int>,
) : Comparator<ShipType> {
    /**
     * The arguments are swapped to reverse the order, and types missing from the map give null, so
     * they sort last.
     */
    override fun compare(a: ShipType, b: ShipType): Int = compareValues(
        marginalCostByShipType[b],
        marginalCostByShipType[a],
    )
}
