/*
 * Bundles the EVE data with the map from market groups to visual groups.
 */
package ixlavik.ui.market

import eve.data.EveData
import eve.data.MarketGroup

internal class VisualGroupAdjustmentContext(
    val eveData: EveData,
    val visualGroupByMarketGroup: Map<MarketGroup, VisualMarketGroup>
)
