package ixlavik.ui.tournaments

import ixlavik.fitting.Fit

/**
 * Groups [Pair]s of <ShipAndFit, ShipAndFit> by the pair of their [Fit]s.
 */
class ShipAndFitPairGrouping(private val elements: Iterable<Pair<ShipAndFit, ShipAndFit>>) : Grouping<Pair<ShipAndFit,ShipAndFit>, Pair<Fit,Fit>> {
    /**
     * Each call to sourceIterator starts a new iteration over elements, so the grouping can be
     * evaluated more than once.
     */
    override fun sourceIterator(): Iterator<Pair<ShipAndFit,ShipAndFit>> { return elements.iterator() }
    /**
     * The key is ordered, so (a, b) and (b, a) fall into separate groups.
     */
    override fun keyOf(element: Pair<ShipAndFit, ShipAndFit>): Pair<Fit, Fit> { return Pair(element.first.fit, element.second.fit) }
}
