/*
 * Pairs an optional market group with the item types it lists.
 */
package ixlavik.ui.market

import eve.data.EveItemType
import eve.data.MarketGroup

interface MarketTreeGroupItem {
    val marketGroup: MarketGroup?
    val itemTypes: List<EveItemType>
}
