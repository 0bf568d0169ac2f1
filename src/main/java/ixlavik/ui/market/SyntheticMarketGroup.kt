package ixlavik.ui.market

import eve.data.EveItemType

// Named after the parent item type: its name without the last word, plus "s".
class SyntheticMarketGroup(val parentItemType: EveItemType) {
    /**
     * With no space, the whole name is kept, e.g. "Drone" becomes "Drones".
     */
    val name = parentItemType.name.substringBeforeLast(" ") + "s"
}
