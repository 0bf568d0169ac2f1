/*
 * Turns the name-keyed cost tables of AT XXI and AT XXII into points rules that share one size and
 * cost limit; the AT XXI rules also let only one prize flagship per composition pass.
 */
package ixlavik.tournaments.impl.at

import eve.data.EveData
import eve.data.types.ShipType
import ixlavik.tournaments.BasicPointsCompositionRules
import ixlavik.tournaments.Composition
import ixlavik.tournaments.FittingRules

/**
 * The number of ships and points of an Alliance Tournament composition.
 */
private const val AtCompositionSize = 10
private const val AtCompositionCost = 250

/**
 * Names the game data doesn't resolve are dropped, and when two names resolve to one type the
 * later cost is kept.
 */
private fun EveData.shipCostByType(shipCostByName: Map<String, Int>): Map<ShipType, Int> =
    shipCostByName.entries.mapNotNull { (name, cost) -> shipTypeOrNull(name)?.let { it to cost } }.toMap()

/**
 * AT XXI compositions: the ships of the cost table, with at most one prize flagship.
 */
class AtXXICompositionRules(eveData: EveData) : BasicPointsCompositionRules(
    eveData = eveData,
    maxCompositionSize = AtCompositionSize,
    maxCompositionCost = AtCompositionCost,
    shipCostByType = eveData.shipCostByType(AtXXIShipCostByName),
) {
    // Keeps every reason from the base rules; among the remaining ships only the first prize
    // flagship in slot order passes, so prize flagships in slots 1 and 3 give null and then the
    // message.
    override fun compositionShipsIllegalityReason(eveData: EveData, composition: Composition): List<String?> {
        var prizeFlagshipSeen = false
        return super.compositionShipsIllegalityReason(eveData, composition).mapIndexed { index, reason ->
            val ship = composition.ships[index]
            when {
                // A prize flagship that is already illegal for another reason doesn't use up the
                // one allowed.
                reason != null -> reason
                (ship == null) || (ship.shipType.name !in atPrizeFlagships) -> null
                prizeFlagshipSeen -> "Only one prize flagship is allowed"
                else -> {
                    prizeFlagshipSeen = true
                    null
                }
            }
        }
    }
}

data object AtXXIFittingRules : FittingRules

/**
 * AT XXII compositions: the ships of the cost table.
 */
class AtXXIICompositionRules(eveData: EveData) : BasicPointsCompositionRules(
    eveData = eveData,
    maxCompositionSize = AtCompositionSize,
    maxCompositionCost = AtCompositionCost,
    shipCostByType = eveData.shipCostByType(AtXXIIShipCostByName),
)

data object AtXXIIFittingRules : FittingRules
