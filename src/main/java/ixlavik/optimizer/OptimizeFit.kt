package ixlavik.optimizer

import eve.data.types.ModuleType
import ixlavik.fitting.Fit
import ixlavik.price
import kotlin.random.Random

/**
 * The options of each slot the config lets the optimizer change: the slot's current module, and
 * the modules of the same group ([AllowedSlotChange.SameGroup]) or any new module or none
 * ([AllowedSlotChange.AnyModule]).
 */
fun OptimizationConfig.slotOptions(fit: Fit): List<SlotOptions> = allowedSlotChanges.map { (slot, change) ->
    val current = fit.modules.inSlot(slot)?.type
    // SameGroup on an empty slot gives no options, so the slot keeps only its current value and
    // can't change.
    val options = when (change) {
        AllowedSlotChange.SameGroup ->
            fittableModulesBySlotType[slot.slotType].filter { (current != null) && (it.group == current.group) }
        // Null comes first, so emptying the slot is always one option.
        AllowedSlotChange.AnyModule -> listOf(null) + fittableNewModulesBySlotType[slot.slotType]
    }
    // The current module comes first and duplicates are removed, so a size above 1 means a real
    // alternative exists.
    SlotOptions(slot, (listOf(current) + options).distinct())
}

/**
 * Searches for the best modules for the fit under the config (see [optimizeModules]); the price
 * limit, if any, bounds the price of the modules in the changeable slots to what the limit leaves
 * after the rest of the fit.
 */
fun optimizeFit(
    fit: Fit,
    config: OptimizationConfig,
    tempRange: ClosedFloatingPointRange<Double>,
    iterations: Int = DefaultOptimizationIterations,
    random: Random = Random.Default,
    onProgress: (Double) -> Unit = {},
    isCancelled: () -> Boolean = { false },
): OptimizationResult {
    val reduced = config.reduceToFit(fit)
    val costLimit = reduced.pricesAndLimit?.let { (prices, limit) ->
        val cost = { type: ModuleType -> with(prices) { type.price } ?: 0.0 }
        cost to limit
    }
    return optimizeModules(fit, reduced.score, reduced.slotOptions(fit), tempRange, costLimit, iterations, random, onProgress, isCancelled)
}
