package ixlavik.optimizer

import eve.data.ModuleSlot
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module
import kotlin.math.exp
import kotlin.math.pow
import kotlin.random.Random

/**
 * A slot the search may change, and the module types it may hold; a null type leaves it empty.
 */
class SlotOptions(val slot: ModuleSlot, val moduleTypes: List<ModuleType?>)

/**
 * The outcome of a search: the best module found for each slot it could change, and the scores of
 * the fit before and with them.
 */
class OptimizationResult(
    val modules: Map<ModuleSlot, ModuleType?>,
    val initialScore: Double,
    val score: Double,
) {
    /**
     * Strictly greater, so an equal score is not an improvement.
     */
    val isImprovement: Boolean
        get() = score > initialScore
}

/**
 * The number of changes the search tries by default.
 */
const val DefaultOptimizationIterations = 1000

/**
 * Searches for the modules that give the fit the highest score, by simulated annealing: each step
 * puts a random allowed module into a random slot of [slotOptions], and keeps the change if it
 * raises the score, or, if it lowers it by d, with the probability exp(-d/T). The temperature T
 * cools geometrically from the top of [tempRange] to its bottom, so the search first roams and
 * then only climbs.
 *
 * A change is kept only if the fit stays valid (its CPU, power, calibration and hardpoints
 * suffice) and, with [costLimit], the modules in the changeable slots cost no more than the limit.
 * Slots whose change doesn't add to the best score found get their original module back.
 * The search works inside a modification of the engine that is discarded, so the fit is left as
 * it was; the caller applies the result.
 */
fun optimizeModules(
    fit: Fit,
    score: ScoreFunction,
    slotOptions: List<SlotOptions>,
    tempRange: ClosedFloatingPointRange<Double>,
    costLimit: Pair<(ModuleType) -> Double, Double>? = null,
    iterations: Int = DefaultOptimizationIterations,
    random: Random = Random.Default,
    onProgress: (Double) -> Unit = {},
    isCancelled: () -> Boolean = { false },
): OptimizationResult {
    // A slot needs a second option, because each step picks a type other than the slot's current
    // one.
    val changeable = slotOptions.filter { it.moduleTypes.size > 1 }
    // Includes the slots that can't change, so the result always covers every slot of slotOptions.
    val initial = slotOptions.associate { it.slot to fit.modules.inSlot(it.slot)?.type }
    // An empty slot, or a search without a limit, costs 0.
    val cost = { type: ModuleType? -> if (type == null) 0.0 else costLimit?.first?.invoke(type) ?: 0.0 }
    return try {
        fit.engine.modify {
            val current = initial.toMutableMap()
            var currentScore = score.eval(fit)
            var currentProblems = fit.fitting.problems.size
            var currentCost = current.values.sumOf(cost)
            val initialScore = currentScore
            var best = current.toMap()
            // A starting fit with problems can't be the best. NEGATIVE_INFINITY marks that no
            // valid fit has been seen yet.
            var bestScore = if (currentProblems == 0) currentScore else Double.NEGATIVE_INFINITY
            val hot = tempRange.endInclusive.coerceAtLeast(Double.MIN_VALUE)
            // Both ends are kept positive, and cold no hotter than hot, so the ratio and the
            // division by the temperature never give 0/0.
            val cold = tempRange.start.coerceIn(Double.MIN_VALUE, hot)
            for (i in 0 until iterations) {
                if (changeable.isEmpty() || isCancelled()) break
                // Reports i/n before the step, so progress runs up to (n-1)/n and then reaches 1.0
                // after the loop.
                onProgress(i.toDouble() / iterations)
                val options = changeable.random(random)
                val slot = options.slot
                val oldType = current[slot]
                val newType = options.moduleTypes.filter { it != oldType }.random(random)
                val newCost = currentCost - cost(oldType) + cost(newType)
                // A change over the limit is skipped without touching the fit, but it still uses
                // up an iteration.
                if ((costLimit != null) && (newCost > costLimit.second))
                    continue
                putModule(fit, slot, newType)
                val problems = fit.fitting.problems.size
                val newScore = score.eval(fit)
                // Geometric cooling. For example, hot 10, cold 0.1 and halfway through give 10 *
                // 0.01^0.5 = 1.0.
                val temperature = hot * (cold / hot).pow(i.toDouble() / iterations)
                val accept = when {
                    (problems > 0) && (problems > currentProblems || currentProblems == 0) -> false
                    newScore >= currentScore -> true
                    else -> random.nextDouble() < exp((newScore - currentScore) / temperature)
                }
                if (!accept) {
                    // Undoes the change so that the fit again matches current.
                    putModule(fit, slot, oldType)
                    continue
                }
                current[slot] = newType
                currentScore = newScore
                currentProblems = problems
                currentCost = newCost
                // Only a fit without problems can become the best.
                if ((problems == 0) && (newScore > bestScore)) {
                    best = current.toMap()
                    bestScore = newScore
                }
            }
            onProgress(1.0)
            // No valid fit was seen, so the initial modules come back with equal scores and
            // isImprovement is false.
            if (bestScore == Double.NEGATIVE_INFINITY)
                throw DiscardedSearch(OptimizationResult(initial, initialScore, initialScore))

            // Give back the original module of each slot whose change doesn't raise the score
            val kept = best.toMutableMap()
            // The fit still holds the last accepted modules, so it is first brought to the best
            // ones.
            var keptCost = kept.values.sumOf(cost)
            for ((slot, type) in kept.toList())
                if (current[slot] != type) putModule(fit, slot, type)
            for ((slot, type) in kept.toList()) {
                val original = initial[slot]
                val originalCost = keptCost - cost(type) + cost(original)
                // Skips a slot whose original module would break the cost limit.
                if ((type == original) || ((costLimit != null) && (originalCost > costLimit.second)))
                    continue
                putModule(fit, slot, original)
                // Ties favour the original module, so a change is kept only if it adds to the best
                // score.
                if (fit.fitting.problems.isEmpty() && (score.eval(fit) >= bestScore)) {
                    kept[slot] = original
                    keptCost = originalCost
                } else
                    putModule(fit, slot, type)
            }
            // Thrown rather than returned, so that the engine modification ends without being
            // applied.
            throw DiscardedSearch(OptimizationResult(kept, initialScore, bestScore))
        }
    } catch (discarded: DiscardedSearch) {
        discarded.result
    }
}

/**
 * Thrown to end the search's modification of the engine without applying it.
 */
private class DiscardedSearch(val result: OptimizationResult) : RuntimeException(null, null, false, false)

/**
 * Puts a module of the given type (active, if it can be) into the slot, or empties the slot.
 */
fun FittingEngine.ModificationScope.putModule(fit: Fit, slot: ModuleSlot, moduleType: ModuleType?): Module? {
    /**
     * An occupied slot is emptied first, and a null type leaves it empty.
     */
    if (fit.modules.inSlot(slot) != null)
        fit.removeModule(slot.slotType, slot.index)
    if (moduleType == null)
        return null
    return fit.fitModule(moduleType, slot.index).also {
        if (moduleType.isActivable)
            it.setState(Module.State.ACTIVE)
    }
}

/**
 * The change a search result makes to the fit: the result's modules go into the slots whose
 * module differs. [revert] puts back the replaced modules, with their states and charges.
 */
class ModulesReplacement(private val fit: Fit, modules: Map<ModuleSlot, ModuleType?>) {

    /**
     * The replaced module's state and charge are captured too, so revert can restore them.
     */
    private class Replaced(val type: ModuleType, val state: Module.State, val charge: ChargeType?)

    /**
     * Slots that already hold the result's type are dropped, so perform and revert touch only real
     * changes.
     */
    private val changes = modules.filter { (slot, type) -> fit.modules.inSlot(slot)?.type != type }

    /**
     * Taken at construction, so the object must be made before perform. A null entry means the
     * slot was empty and revert empties it again.
     */
    private val replaced = changes.keys.associateWith { slot ->
        fit.modules.inSlot(slot)?.let { Replaced(it.type, it.state, it.loadedCharge?.type) }
    }

    /** Whether the result changes no slot. */
    val isEmpty: Boolean
        get() = changes.isEmpty()

    fun perform(scope: FittingEngine.ModificationScope) = with(scope) {
        for ((slot, type) in changes)
            putModule(fit, slot, type)
    }

    fun revert(scope: FittingEngine.ModificationScope) = with(scope) {
        for ((slot, old) in replaced) {
            val module = putModule(fit, slot, old?.type)
            // The slot was empty before, so there is no state or charge to restore.
            if ((module == null) || (old == null))
                continue
            module.setState(old.state)
            old.charge?.let { module.setCharge(it) }
        }
    }
}
