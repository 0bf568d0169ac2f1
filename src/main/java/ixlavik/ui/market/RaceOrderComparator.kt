/*
 * Orders item types by where their race sits in racesOrder; a race missing from the map gives null
 * and sorts first.
 */
package ixlavik.ui.market

import eve.data.EveItemType

class RaceOrderComparator(private val racesOrder: Map<*, Int>) : Comparator<EveItemType> {
    override fun compare(a: EveItemType, b: EveItemType): Int = compareValues(racesOrder[a.race], racesOrder[b.race])
}
