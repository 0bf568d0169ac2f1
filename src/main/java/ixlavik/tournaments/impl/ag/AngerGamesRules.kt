package ixlavik.tournaments.impl.ag

import eve.data.EveData
import eve.data.typeid.isCommandBurst
import eve.data.types.ModuleType
import eve.data.types.ShipType
import ixlavik.tournaments.BasicPointsCompositionRules
import ixlavik.tournaments.FittingRules

/**
 * Anger Games compositions: at most [slotCount] ships costing at most [cost] points, each ship's
 * cost given by its name; names the game data doesn't know are left out.
 */
open class AngerGamesCompositionRules(
    eveData: EveData,
    slotCount: Int,
    cost: Int,
    shipCostByName: Map<String, Int>,
) : BasicPointsCompositionRules(
    eveData = eveData,
    maxCompositionSize = slotCount,
    maxCompositionCost = cost,
    shipCostByType = shipCostByName.entries.mapNotNull { (name, shipCost) ->
        eveData.shipTypeOrNull(name)?.let { it to shipCost }
    }.toMap()
)

/**
 * Anger Games fitting rules; unless [blockHighSlotsOnGang] is false, command bursts (the high-slot
 * gang modules) may not be fitted.
 */
open class AngerGamesFittingRules(
    val displayName: String,
    private val blockHighSlotsOnGang: Boolean = true,
) : FittingRules {

    // The ship type and the flagship flag do not affect the answer. With blockHighSlotsOnGang
    // false, every module is legal; otherwise only command bursts are refused.
    override fun isModuleLegal(eveData: EveData, moduleType: ModuleType, shipType: ShipType, isFlagship: Boolean): Boolean =
        !(blockHighSlotsOnGang && eveData.isCommandBurst(moduleType))
}
