/*
 * Implements point-based composition rules in which one cost table decides both which ships are
 * legal and what each costs. Legality, per-slot costs, marginal cost and icon selection all read
 * that map.
 */
package ixlavik.tournaments

import eve.data.EveData
import eve.data.types.ShipType

abstract class BasicPointsCompositionRules(
	protected val eveData: EveData,
	override val maxCompositionSize: Int,
	override val maxCompositionCost: Int,
	val shipCostByType: Map<ShipType, Int>
) : PointsCompositionRules
{
	override val legalShips: Collection<ShipType> = shipCostByType.keys

	override fun isShipLegal(shipType: ShipType) = shipType in shipCostByType

	// Empty slots and types missing from the table cost 0, and the result keeps one entry per
	// input slot, including nulls.
	override fun shipsCost(shipTypes: List<ShipType?>) = shipTypes.map { if (it == null) 0 else (shipCostByType[it] ?: 0) }

	private val marginalShipCostComputation = regularMarginalShipCostComputation(shipCostByType)
	// Built once from the table at construction and returned whatever usedShipTypes holds.
	override fun marginalShipCostComputation(usedShipTypes: List<ShipType>) = marginalShipCostComputation

	override fun compositionShipsIllegalityReason(eveData: EveData, composition: Composition): List<String?> =
		composition.ships.map { ship ->
			if (ship != null && !isShipLegal(ship.shipType)) "Illegal ship type" else null
		}

	// The non-logistics ship type with the highest total cost, and the first logistics ship type
	override fun compositionIconShipTypes(eveData: EveData, composition: Composition) : List<ShipType?> {
		val (logiShips, nonLogiShips) = composition.ships.filterNotNull().partition { isLogistics(eveData, it.shipType) }
		val nonLogiShipAndCost = nonLogiShips.zip(shipsCost(nonLogiShips.map { it.shipType }))
		// Sums cost per type across its ships, so two ships of type A at 10 each (20) beat one of
		// type B at 15; on a tie, maxByOrNull keeps the first type grouped.
		val mainNonLogiShipType = nonLogiShipAndCost
			.groupingBy { it.first.shipType }
			.fold(0) { acc, pair ->	acc + pair.second }
			.maxByOrNull { it.value }
			?.key
		// Null when the composition has no logistics ships.
		val logi = logiShips.firstOrNull()?.shipType
		
		return listOf(mainNonLogiShipType, logi)
	}
}
