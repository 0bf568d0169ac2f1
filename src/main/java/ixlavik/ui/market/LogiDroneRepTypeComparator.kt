/*
 * Orders item types for logistics drone listings by a small integer rank, lowest first, so
 * non-drones come before every drone and unrecognised drones come last.
 */
package ixlavik.ui.market

import eve.data.EveData
import eve.data.EveItemType
import eve.data.typeid.isArmorMaintenanceBot
import eve.data.typeid.isHullMaintenanceBot
import eve.data.typeid.isShieldMaintenanceBot
import eve.data.types.DroneType

class LogiDroneRepTypeComparator(private val eveData: EveData) : Comparator<EveItemType> {
    /**
     * Items with the same rank, such as two shield maintenance bots, compare as equal.
     */
    override fun compare(a: EveItemType, b: EveItemType): Int = rank(a).compareTo(rank(b))

    // Non-drones first, then shield, armor and hull maintenance bots, then any other drone
    private fun rank(item: EveItemType): Int = when {
        item !is DroneType -> 0
        isShieldMaintenanceBot(eveData, item) -> 1
        isArmorMaintenanceBot(eveData, item) -> 2
        isHullMaintenanceBot(eveData, item) -> 3
        else -> 4
    }
}
