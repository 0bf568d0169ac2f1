/*
 * Orders item types by volume, smallest first.
 */
package ixlavik.ui.market

import eve.data.EveItemType

class CapBoosterChargeVolumeComparator : Comparator<EveItemType> {
    override fun compare(a: EveItemType, b: EveItemType): Int = a.volume.compareTo(b.volume)
}
