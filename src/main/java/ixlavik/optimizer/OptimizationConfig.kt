package ixlavik.optimizer

import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.asIsk
import eve.data.types.ModuleType
import eve.data.utils.ValueByEnum
import eve.data.utils.groupByEnum
import eve.data.utils.mapValues
import ixlavik.EveItemPrices
import ixlavik.fitting.Fit
import ixlavik.price

class OptimizationConfig(
    /**
     * The function that scores a fit.
     */
    val score: ScoreFunction,

    /**
     * The modules, by slot type, that the optimizer can try to put on the ship.
     */
    val fittableModulesBySlotType: ValueByEnum<ModuleSlotType, List<ModuleType>>,

    /**
     * The modules, by slot type, that the optimizer can newly put on the ship.
     * Defaults to [fittableModulesBySlotType].
     */
    val fittableNewModulesBySlotType: ValueByEnum<ModuleSlotType, List<ModuleType>> = fittableModulesBySlotType,

    /**
     * The slots the optimizer may change, each with the kind of change allowed.
     */
    val allowedSlotChanges: List<Pair<ModuleSlot, AllowedSlotChange>>,

    /**
     * The item prices and the total price limit of the fit, if any.
     */
    val pricesAndLimit: Pair<EveItemPrices, Double>?
) {

    constructor(
        score: ScoreFunction,
        fittableModules: Collection<ModuleType>,
        fittableNewModules: Collection<ModuleType> = fittableModules,
        allowedSlotChanges: List<Pair<ModuleSlot, AllowedSlotChange>>,
        pricesAndLimit: Pair<EveItemPrices, Double>?
    ) : this(
        score,
        fittableModules.groupByEnum { it.slotType },
        fittableNewModules.groupByEnum { it.slotType },
        allowedSlotChanges,
        pricesAndLimit
    )

    val fittableModuleSetsBySlot = fittableModulesBySlotType.mapValues { it.toSet() }

    fun reduceToFit(fit: Fit): OptimizationConfig {
        val ship = fit.ship.type

        data class PriceLimitData(
            val fittablePriceLimit: Double,
            val acceptablePriceFilter: (ModuleType) -> Boolean,
            val prices: EveItemPrices
        )

        // After reduction, the returned config carries the remaining budget for changeable slots
        // rather than the total, so reducing again would subtract fixed costs a second time.
        val priceLimitData = pricesAndLimit?.let { (givenPrices, totalPriceLimit) ->

            val fittingCost = with(givenPrices) { fit.price(true) }
            // The cost of everything the optimizer is not allowed to change
            val fixedCost = fittingCost - variableCost(givenPrices, fit)
            /**
             * For example, a 100M limit with a 130M fit whose changeable slots hold 50M of modules
             * leaves 100 - (130 - 50) = 20M for those slots.
             */
            val fittablePriceLimit = totalPriceLimit - fixedCost
            /**
             * A negative remainder means the unchangeable parts alone exceed the limit, so no
             * choice of modules can satisfy it.
             */
            if (fittablePriceLimit < 0.0) {
                throw IllegalArgumentException("The price limit after subtracting fixed costs is negative: ${fittablePriceLimit.asIsk()}")
            }

            /**
             * Modules without a known price are rejected whenever a limit is set, as their cost
             * cannot be checked.
             */
            val acceptablePriceFilter = { moduleType: ModuleType ->
                val price = with(givenPrices) { moduleType.price }
                price != null && price <= fittablePriceLimit
            }

            PriceLimitData(fittablePriceLimit, acceptablePriceFilter, givenPrices)
        }

        fun filterModules(modules: Collection<ModuleType>): List<ModuleType> = modules.filter {
            // With no price limit the filter result is null, which counts as acceptable; only an
            // explicit false excludes a module.
            ship.canFit(it) && (priceLimitData?.acceptablePriceFilter?.invoke(it) != false)
        }

        return OptimizationConfig(
            score,
            fittableModulesBySlotType.mapValues(::filterModules),
            fittableNewModulesBySlotType.mapValues(::filterModules),
            allowedSlotChanges,
            priceLimitData?.let { it.prices to it.fittablePriceLimit })
    }

    /**
     * Sums the prices of modules currently in the changeable slots; empty slots and unpriced
     * modules add zero.
     */
    fun variableCost(prices: EveItemPrices, fit: Fit): Double =
        allowedSlotChanges.sumByDouble { (slot, _) -> fit.modules.inSlot(slot)?.type?.let { with(prices) { it.price } } ?: 0.0 }

}
