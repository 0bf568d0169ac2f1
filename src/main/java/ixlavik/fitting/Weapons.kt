package ixlavik.fitting

import eve.data.DamageType
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.attributeName

/** The module's damage bonus from spooling up, as a fraction: the bonus per cycle times the cycles, up to the maximum. */
internal fun Module.spoolupBonus(): Double {
    // No spool-up cycles property means the module doesn't spool up, so it gets no bonus.
    val cycles = spoolupCyclesProperty?.doubleValue ?: return 0.0
    val perCycle = engine.data.attribute("damageMultiplierBonusPerCycle")?.let { doubleProperty(it).doubleValue } ?: return 0.0
    val max = engine.data.attribute("damageMultiplierBonusMax")?.let { doubleProperty(it).doubleValue } ?: return 0.0
    // Clamped to the maximum, e.g. 10 cycles at 0.07 per cycle gives 0.7, which becomes 0.5 when
    // the maximum is 0.5.
    return (cycles * perCycle).coerceIn(0.0, max)
}

/**
 * The damage per second of each type the active module deals: its charge's damage (or its own,
 * without a charge) times its damage multiplier and spool-up bonus, once per rate-of-fire period.
 */
internal fun Module.damagePerSecondByType(): Map<DamageType, Double> {
    if (!enabled || state < Module.State.ACTIVE) return emptyMap()
    val data = engine.data
    // The period is in milliseconds; a zero or missing period gives no damage rather than a
    // division by zero.
    val period = data.attribute("speed")?.let { doubleProperty(it).doubleValue }?.takeIf { it > 0 } ?: return emptyMap()
    val damageSource = loadedCharge ?: this
    val multiplier = data.attribute("damageMultiplier")?.let { doubleProperty(it).doubleValue } ?: 1.0
    return DamageType.entries.associateWith { damageType ->
        val damage = data.attribute(damageType.attributeName + "Damage")?.let { damageSource.doubleProperty(it).doubleValue } ?: 0.0
        // E.g. 100 damage, multiplier 2, bonus 0.5 and a 4000 ms period give 100 * 2 * 1.5 * 1000
        // / 4000 = 75 per second.
        damage * multiplier * (1 + spoolupBonus()) * 1000 / period
    }
}

/** The damage per second of each type the fit deals with its active weapons and drones. */
internal fun Fit.damagePerSecondByType(): Map<DamageType, Double> {
    // Every type starts at 0, so the map holds all types even when nothing deals damage.
    val total = DamageType.entries.associateWithTo(mutableMapOf()) { 0.0 }
    val sources = modules.all.map { it.damagePerSecondByType() } + drones.all.filter { it.active }.map { it.damagePerSecondByType() }
    for (dps in sources) dps.forEach { (type, amount) -> total[type] = total.getValue(type) + amount }
    return total
}
