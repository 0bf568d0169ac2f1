/*
 * Prices Anger Games 7 compositions: seven slots, a 200-point budget and per-ship costs from
 * Ag7ShipCostByName, plus a surcharge for duplicate hulls based on their size class. The full-list
 * cost and the marginal-cost computation both hand the same penaltyForDuplicate to shared helpers,
 * so both are priced by the same penalty table.
 */
package ixlavik.tournaments.impl.ag

import eve.data.EveData
import eve.data.types.ShipType
import ixlavik.tournaments.PointsCompositionRules
import ixlavik.tournaments.ShipSizeClass
import ixlavik.tournaments.getSizeClass
import ixlavik.tournaments.marginalShipCostComputationWithDuplicatePenalty
import ixlavik.tournaments.shipsCostWithDuplicatePenalty

class Ag7CompositionRules(
	eveData: EveData
) : AngerGamesCompositionRules(
	eveData = eveData,
	slotCount = 7,
	cost = 200,
	shipCostByName = Ag7ShipCostByName
) {

	/**
	 * The additional cost of fielding a duplicate of the given ship type, based on its size class.
	 */
	private fun penaltyForDuplicate(shipType: ShipType): Int {
		val sizeClass = with(eveData) { shipType.getSizeClass() }
		// The when has no else branch, so adding a size class will not compile until it gets a
		// value here; for example, a duplicate battleship gets 4 and a duplicate frigate gets 0.
		return when (sizeClass) {
			ShipSizeClass.CORVETTE -> 0
			ShipSizeClass.INDUSTRIAL -> 2
			ShipSizeClass.FRIGATE -> 0
			ShipSizeClass.LOGI_FRIGATE -> 1
			ShipSizeClass.DESTROYER -> 1
			ShipSizeClass.CRUISER -> 2
			ShipSizeClass.LOGI_CRUISER -> 2
			ShipSizeClass.BATTLECRUISER -> 3
			ShipSizeClass.BATTLESHIP -> 4
			ShipSizeClass.OTHER -> 0
		}
	}

	override fun shipsCost(shipTypes: List<ShipType?>): List<Int> {
		return shipTypes.shipsCostWithDuplicatePenalty(shipCostByType, ::penaltyForDuplicate)
	}

	override fun marginalShipCostComputation(usedShipTypes: List<ShipType>): PointsCompositionRules.MarginalShipCostComputation {
		return marginalShipCostComputationWithDuplicatePenalty(usedShipTypes, shipCostByType, ::penaltyForDuplicate)
	}

}
