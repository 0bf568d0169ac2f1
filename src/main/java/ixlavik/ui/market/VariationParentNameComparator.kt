/*
 * Orders items by their variation parent's name; an item with no parent gives null, which
 * compareValues places before every name.
 */
package ixlavik.ui.market

import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.getVariationParentOrNull

class VariationParentNameComparator(private val eveData: EveData) : Comparator<EveItemType> {
    override fun compare(a: EveItemType, b: EveItemType): Int =
        compareValues(getVariationParentOrNull(eveData, a)?.name, getVariationParentOrNull(eveData, b)?.name)
}
