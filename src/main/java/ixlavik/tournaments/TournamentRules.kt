package ixlavik.tournaments

import eve.data.EveData
import eve.data.types.ChargeType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import ixlavik.fitting.Fit

/**
 * The rules of a tournament: what compositions may hold, and how the ships may be fitted.
 */
class TournamentRules(
    composition: CompositionRules,
    fitting: FittingRules,
) {
    val compositionRules: CompositionRules = composition
    val fittingRules: FittingRules = fitting
}

/**
 * How a composition is put together: by points, by draft positions, or freely (doctrines).
 */
sealed interface CompositionRules

/**
 * Compositions of at most [maxCompositionSize] ships costing at most [maxCompositionCost] points.
 */
interface PointsCompositionRules : CompositionRules {
    val maxCompositionSize: Int
    val maxCompositionCost: Int
    val legalShips: Collection<ShipType>

    /**
     * Whether the rules allow this ship type in a composition at all.
     */
    fun isShipLegal(shipType: ShipType): Boolean

    /**
     * The cost of each ship of a composition, in its order; 0 for an empty slot or a ship the rules
     * don't price.
     */
    fun shipsCost(shipTypes: List<ShipType?>): List<Int>

    /**
     * The costs of the composition's ships.
     */
    fun shipsCost(composition: Composition): List<Int> = shipsCost(composition.ships.map { it?.shipType })

    /**
     * How much adding one more ship would cost, given the ships already in the composition.
     */
    fun marginalShipCostComputation(usedShipTypes: List<ShipType>): MarginalShipCostComputation

    /**
     * Why each ship of the composition is illegal, or null where it is legal.
     */
    fun compositionShipsIllegalityReason(eveData: EveData, composition: Composition): List<String?>

    /**
     * The ship types whose icons represent the composition.
     */
    fun compositionIconShipTypes(eveData: EveData, composition: Composition): List<ShipType?>

    /**
     * This is a functional interface, so the helpers below can return a lambda as a
     * MarginalShipCostComputation.
     */
    fun interface MarginalShipCostComputation {
        /**
         * The cost of adding a ship of the given type, or null if the rules don't price it.
         */
        fun marginalCost(shipType: ShipType): Int?
    }
}

/**
 * Compositions whose ships fill named positions, each admitting certain ship types.
 */
interface DraftCompositionRules : CompositionRules {
    val positions: List<ShipPosition>

    /**
     * A slot of a draft composition; [prefix] and [name] label the position, and [legalShipTypes]
     * lists what may fill it.
     */
    class ShipPosition(
        val name: String,
        val prefix: String,
        val legalShipTypes: Collection<ShipType>,
    )
}

/**
 * Free-form compositions, with an amount of each ship; used for doctrines.
 */
data object DoctrineCompositionRules : CompositionRules

/**
 * How ships may be fitted in a tournament. The defaults allow every module and implant, but no
 * boosters or environments, which tournament matches don't have.
 */
interface FittingRules {
    /**
     * The charge to preload into a newly fitted module; when the first value is false, the rules
     * leave the choice to the default one.
     */
    fun preloadedCharge(eveData: EveData, fit: Fit, moduleType: ModuleType, charges: Collection<ChargeType>): Pair<Boolean, ChargeType?> =
        Pair(false, null)

    /**
     * Whether a newly fitted module gets a preloaded charge; when the first value is false, the
     * rules leave the answer to the default one.
     */
    fun hasPreloadedCharge(eveData: EveData, fit: Fit, moduleType: ModuleType, charges: Collection<ChargeType>): Pair<Boolean, Boolean> =
        Pair(false, false)

    /**
     * By default every module is legal on every ship, flagship or not.
     */
    fun isModuleLegal(eveData: EveData, moduleType: ModuleType, shipType: ShipType, isFlagship: Boolean): Boolean = true

    fun isImplantLegal(implantType: ImplantType): Boolean = true

    /**
     * Boosters are not allowed unless a tournament overrides this.
     */
    val areBoostersLegal: Boolean get() = false

    /**
     * Environments are not offered unless a tournament overrides this.
     */
    val hasEnvironments: Boolean get() = false
}

/**
 * The cost of each ship is the given one, regardless of the other ships.
 */
fun regularMarginalShipCostComputation(shipCostByType: Map<ShipType, Int>) =
    PointsCompositionRules.MarginalShipCostComputation { shipType -> shipCostByType[shipType] }

/**
 * Ship costs where every ship of a type after its first pays an extra [penalty].
 */
fun List<ShipType?>.shipsCostWithDuplicatePenalty(shipCostByType: Map<ShipType, Int>, penalty: (ShipType) -> Int): List<Int> {
    // Types already priced once in this composition. The first ship of a type pays its base cost,
    // and each later one pays cost + penalty. With A costing 10 and a penalty of 5, [A, null, A,
    // A] gives [10, 0, 15, 15].
    val seen = mutableSetOf<ShipType>()
    return map { shipType ->
        if (shipType == null) return@map 0
        // Unpriced types cost 0 and are not added to seen, so they never incur a penalty.
        val cost = shipCostByType[shipType] ?: return@map 0
        if (seen.add(shipType)) cost else cost + penalty(shipType)
    }
}

/**
 * The marginal counterpart of shipsCostWithDuplicatePenalty. A type already in the composition
 * costs cost + penalty; a new type costs its base cost; an unpriced type gives null. With A
 * costing 10, a penalty of 5 and A already used, adding A costs 15 and adding B costs B's base
 * cost.
 */
fun marginalShipCostComputationWithDuplicatePenalty(
    usedShipTypes: List<ShipType>,
    shipCostByType: Map<ShipType, Int>,
    penalty: (ShipType) -> Int,
): PointsCompositionRules.MarginalShipCostComputation {
    // Only membership matters. Having a type twice already still adds a single penalty, which
    // matches the third ship's cost in shipsCostWithDuplicatePenalty.
    val used = usedShipTypes.toSet()
    return PointsCompositionRules.MarginalShipCostComputation { shipType ->
        shipCostByType[shipType]?.let { cost -> if (shipType in used) cost + penalty(shipType) else cost }
    }
}
