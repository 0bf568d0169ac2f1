package ixlavik.fitting

import ixlavik.fitting.items.Module
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * A periodic use of a capacitor: every [period] milliseconds it takes [amount] (or gives, when
 * negative). A use that runs on charges reloads for [reloadTime] after [cyclesBeforeReload] cycles.
 * The fit's own activations fail when the capacitor holds less than they need.
 */
internal class CapacitorUse(
    val amount: Double,
    val period: Double,
    val isOwnActivation: Boolean,
    val cyclesBeforeReload: Int? = null,
    val reloadTime: Double = 0.0,
) {
    /** The average amount per second, reloads included. */
    val perSecond: Double
        get() {
            // For example, 10 GJ every 5000 ms is 2 GJ/s.
            val cycles = cyclesBeforeReload ?: return amount * 1000 / period
            // For example, 3 cycles of 10 GJ at 5000 ms plus a 10000 ms reload: 30 × 1000 / 25000
            // = 1.2 GJ/s.
            return amount * cycles * 1000 / (cycles * period + reloadTime)
        }
}

/**
 * The capacitor uses of the fit: its active modules' needs, its capacitor boosters' charges, the
 * neutralization and draining by hostile effects (scaled by the fit's resistance to them) and the capacitor
 * transferred by friendly effects.
 */
internal fun Fit.capacitorUses(): List<CapacitorUse> = buildList {
    val data = engine.data
    for (module in modules.all) {
        // Only enabled modules at least active use capacitor.
        if (!module.enabled || module.state < Module.State.ACTIVE) continue
        val duration = module.activationDuration.doubleValue.takeIf { it > 0 } ?: continue
        val need = module.capacitorNeed.doubleValue
        // One module can add both its own need and its charge's bonus as separate uses.
        if (need > 0) add(CapacitorUse(need, duration, isOwnActivation = true))
        val charge = module.loadedCharge ?: continue
        val bonus = data.attribute("capacitorBonus")?.let { charge.doubleProperty(it).doubleValue } ?: continue
        if (bonus <= 0) continue
        val reloadTime = data.attribute("reloadTime")?.let { module.doubleProperty(it).doubleValue } ?: 0.0
        // An unknown or zero charge amount means the booster is modelled as never reloading.
        val cycles = maxLoadedChargeAmount(module.type, charge.type)?.takeIf { it > 0 }
        add(CapacitorUse(-bonus, duration, isOwnActivation = false, cycles, reloadTime))
    }
    val resonance = electronicWarfare.energyNeutralizationResistance.doubleValue
    for (effect in remoteEffects.hostile.list.filter { it.enabled }) {
        for (action in listOf(ProjectedAction.ENERGY_NEUTRALIZATION, ProjectedAction.ENERGY_DRAIN)) {
            for (module in effect.modulesPerforming(action)) {
                val duration = module.activationDuration.doubleValue.takeIf { it > 0 } ?: continue
                val amount = module.doubleProperty(data.attribute(action.attributeName)).doubleValue
                // Resonance scales the amount, so 0.5 halves the neutralization.
                add(CapacitorUse(amount * resonance, duration, isOwnActivation = false))
            }
        }
        for (drones in effect.affectingDrones) {
            val amount = drones.energyNeutralized?.doubleValue ?: continue
            val duration = drones.activationDuration?.doubleValue?.takeIf { it > 0 } ?: continue
            // A drone group's amount is per drone, so it is multiplied by the group size.
            add(CapacitorUse(amount * drones.size * resonance, duration, isOwnActivation = false))
        }
    }
    for (effect in remoteEffects.friendly.list.filter { it.enabled }) {
        for (module in effect.modulesPerforming(ProjectedAction.CAPACITOR_TRANSFER)) {
            val duration = module.activationDuration.doubleValue.takeIf { it > 0 } ?: continue
            val amount = module.doubleProperty(data.attribute(ProjectedAction.CAPACITOR_TRANSFER.attributeName)).doubleValue
            // Transfers are negative amounts, meaning they give capacitor.
            add(CapacitorUse(-amount, duration, isOwnActivation = false))
        }
    }
}

/** The longest time simulated, in milliseconds; a capacitor that lasts that long counts as stable. */
private const val MAX_SIMULATED_TIME = 6 * 3600 * 1000.0

/**
 * Simulates the capacitor from full, with every use starting at time 0 and recharging between
 * uses along the recharge curve. It is unstable when an own activation finds too little energy or
 * neutralization empties it; it is stable at the lowest level of a cycle once that level settles.
 * Capacity is in GJ and times in milliseconds.
 */
internal fun simulateCapacitor(capacity: Double, rechargeTime: Double, uses: List<CapacitorUse>): CapacitorStability {
    // Gain is reported as a positive rate.
    val gain = -uses.filter { it.amount < 0 }.sumOf { it.perSecond }
    val drain = uses.filter { it.amount > 0 }.sumOf { it.perSecond }
    // Without any drain the capacitor never leaves full, so no simulation is run.
    if (drain <= 0) return CapacitorStability.Stable(1.0, gain, drain)
    // With drain but no capacity or recharge, it is empty at once.
    if (capacity <= 0 || rechargeTime <= 0) return CapacitorStability.Unstable(0.0, gain, drain)

    val timeConstant = rechargeTime / 5
    fun recharged(level: Double, time: Double): Double {
        val root = 1 - (1 - sqrt((level / capacity).coerceIn(0.0, 1.0))) * exp(-time / timeConstant)
        return capacity * root * root
    }

    // Events are (time, use index); at equal times gains come first
    val queue = PriorityQueue<Pair<Double, Int>>(compareBy<Pair<Double, Int>>({ it.first }, { uses[it.second].amount }))
    uses.indices.forEach { queue.add(0.0 to it) }
    val cyclesDone = IntArray(uses.size)
    // A window covers every use's full cycle, reload included, and lasts at least 1 s, so each
    // window holds each use at least once.
    val window = uses.maxOf { use -> use.period * (use.cyclesBeforeReload ?: 1) + use.reloadTime }.coerceAtLeast(1000.0)
    var windowEnd = window
    var windowMin = Double.MAX_VALUE
    var previousWindowMin = Double.NaN
    var level = capacity
    var time = 0.0
    while (true) {
        // The queue is never empty: every polled use is added again, and drain > 0 implies at
        // least one use.
        val (eventTime, index) = queue.poll()
        if (eventTime >= windowEnd) {
            // The capacitor counts as settled when two consecutive window minima differ by less
            // than 1e-5 of capacity.
            val settled = !previousWindowMin.isNaN() && abs(windowMin - previousWindowMin) < capacity * 1e-5
            // Reaching the time limit without failing also counts as stable, at the lowest level
            // seen.
            if (settled || eventTime > MAX_SIMULATED_TIME) {
                val lowest = if (previousWindowMin.isNaN()) windowMin else minOf(windowMin, previousWindowMin)
                return CapacitorStability.Stable(lowest / capacity, gain, drain)
            }
            previousWindowMin = windowMin
            windowMin = Double.MAX_VALUE
            // Windows with no events are skipped so that the minima stay comparable.
            while (eventTime >= windowEnd) windowEnd += window
        }
        level = recharged(level, eventTime - time)
        time = eventTime
        val use = uses[index]
        // The time is reported in seconds.
        if (use.isOwnActivation && level < use.amount) return CapacitorStability.Unstable(time / 1000, gain, drain)
        // Gains are clamped only at the top. A negative level is caught by the next check.
        level = (level - use.amount).coerceAtMost(capacity)
        // Any drain, neutralization included, that empties the capacitor makes it unstable.
        if (level <= 0 && use.amount > 0) return CapacitorStability.Unstable(time / 1000, gain, drain)
        windowMin = minOf(windowMin, level)
        cyclesDone[index]++
        val reload = use.cyclesBeforeReload?.takeIf { cyclesDone[index] % it == 0 }?.let { use.reloadTime } ?: 0.0
        queue.add(eventTime + use.period + reload to index)
    }
}
