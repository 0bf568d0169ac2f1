package ixlavik.fitting

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import eve.data.DamagePattern
import eve.data.DamageType
import eve.data.SensorType
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import eve.data.types.SkillType
import ixlavik.fitting.items.DroneGroup
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sqrt

/** A level for each skill. Fits use it to scale their skills' bonuses. */
class SkillSet internal constructor(internal val engine: FittingEngine, levels: Map<Int, Int>) {
    /**
     * This is snapshot state, so changing a level updates anything derived from it.
     */
    internal val levelBySkillId = mutableStateMapOf<Int, Int>().apply { putAll(levels) }

    /**
     * A skill missing from the set counts as level 0.
     */
    internal fun levelOf(skillType: SkillType): Int = levelBySkillId[skillType.itemId] ?: 0
    internal fun levelOf(skillTypeId: Int): Int = levelBySkillId[skillTypeId] ?: 0
}

/** How many cycles a spooling module has run. */
sealed class SpoolupCycles {
    data object Maximum : SpoolupCycles()
    data class Number(val value: Double) : SpoolupCycles()
}

/** How many cycles an adaptive resistance module has adapted for. */
sealed class AdaptationCycles {
    data object Maximum : AdaptationCycles()
    data class Number(val cycleCount: Int) : AdaptationCycles()
}

/**
 * How far a missile flies. Flight time is counted in whole seconds, so a missile flies either the
 * short or the long range, with the given probabilities.
 */
class MissileRange(
    val shortRange: Double,
    val longRange: Double,
    val shortProbability: Double,
    val longProbability: Double,
) {
    val averageRange: Double
        get() = shortRange * shortProbability + longRange * longProbability
}

/**
 * For example, a flight time of 2.6 s flies 2 s with probability 0.4 and 3 s with probability 0.6.
 * At 4000 per second that gives 8000 or 12000, averaging 10400.
 */
internal fun missileRange(velocity: Double, flightTimeSec: Double, mass: Double, inertia: Double): MissileRange {
    val short = floor(flightTimeSec)
    val longProbability = flightTimeSec - short
    // A whole-second flight time makes both ranges equal, with a long probability of 0.
    val long = if (longProbability > 0) short + 1 else short
    return MissileRange(
        shortRange = velocity * short,
        longRange = velocity * long,
        shortProbability = 1 - longProbability,
        longProbability = longProbability,
    )
}

/** The damage a fit receives, from its enabled damage effects. */
class IncomingDamage internal constructor(private val fit: Fit) {
    internal val effectList = mutableStateListOf<DamageEffect>()

    val effects: List<DamageEffect>
        get() = effectList

    /** The damage per second of each type. */
    internal fun damagePerSecond(): Map<DamageType, Double> {
        // Every type starts at 0, so getValue never fails, and types no source deals still appear.
        val total = DamageType.entries.associateWithTo(mutableMapOf()) { 0.0 }
        for (effect in effectList) {
            if (!effect.enabled) continue
            // Ammo adds its per-charge damage times the effect's amount. Fit sources scale their
            // DPS by the amount.
            when (effect) {
                is DamageEffect.ExactType -> total[effect.damageType] = total.getValue(effect.damageType) + effect.damage
                is DamageEffect.Drone -> effect.droneGroup.damagePerSecondByType().forEach { (type, dps) ->
                    total[type] = total.getValue(type) + dps
                }
                is DamageEffect.Ammo -> fit.engine.data.damageOf(effect.chargeType).forEach { (type, damage) ->
                    total[type] = total.getValue(type) + damage * effect.amount
                }
                is DamageEffect.Fit -> effect.source.damagePerSecondByType().forEach { (type, dps) ->
                    total[type] = total.getValue(type) + dps * effect.amount
                }
            }
        }
        return total
    }

    /** The incoming damage per second of each type. */
    val pattern: DamagePattern
        get() = damagePerSecond().let { dps -> DamagePattern(DamageType.entries.map { dps.getValue(it) }.toDoubleArray()) }

    /** The fraction of each damage type in the incoming damage; uniform when there is none. */
    internal fun fractions(): Map<DamageType, Double> {
        val dps = damagePerSecond()
        val sum = dps.values.sum()
        // With no incoming damage, each of the n types gets 1/n, so resist factors still average
        // the resonances.
        return if (sum <= 0) DamageType.entries.associateWith { 1.0 / DamageType.entries.size }
        else dps.mapValues { it.value / sum }
    }
}

internal fun DroneGroup.damagePerSecondByType(): Map<DamageType, Double> {
    val data = engine.data
    // The rate is milliseconds per shot. For example, 40 damage, multiplier 2, 5 drones and 4000
    // ms give 100 per second. A missing or non-positive rate yields no damage.
    val rateOfFire = data.rateOfFire(this)?.takeIf { it > 0 } ?: return emptyMap()
    return data.damageOf(type).mapValues { (_, damage) -> damage * damageMultiplier.doubleValue * size * 1000 / rateOfFire }
}

/** The EHP multiplier of a resonance: EHP = HP × resistFactor(resonance). */
fun resistFactor(resonance: Double): Double = 1.0 / resonance

/**
 * The distance a ship travels from rest in the given number of seconds, accelerating towards its
 * max velocity with the time constant mass × inertia modifier / 10⁶.
 */
fun distanceTravelled(maxVelocity: Double, mass: Double, inertiaModifier: Double, time: Double): Double {
    // For example, mass 10,000,000 with modifier 0.5 gives 5 s. In 5 s at 200 per second that
    // covers 200 × (5 − 5 × (1 − e⁻¹)) ≈ 368.
    val timeConstant = mass * inertiaModifier / 1_000_000
    // A non-positive time constant means top speed at once, which also avoids dividing by zero.
    if (timeConstant <= 0) return maxVelocity * time
    return maxVelocity * (time - timeConstant * (1 - exp(-time / timeConstant)))
}

/** The chance that at least one of the drones jams a target of the given fit. */
fun jamChance(fit: Fit, droneGroups: Collection<DroneGroup>): Double =
    jamChance(fit.targeting.sensors.type, fit.targeting.sensors.strength.doubleValue, droneGroups, fit.electronicWarfare.ecmResistance.doubleValue)

/**
 * The chance that at least one of the drones jams a target with the given sensor type and
 * strength. Each drone jams with probability its ECM strength (scaled by the target's resistance)
 * over the target's sensor strength.
 */
fun jamChance(
    sensorType: SensorType,
    targetSensorStrength: Double,
    droneGroups: Collection<DroneGroup>,
    ecmResistance: Double = 1.0,
): Double {
    var failChance = 1.0
    for (group in droneGroups) {
        // Groups with no strength against this sensor type are skipped.
        val strength = group.ecmStrength[sensorType]?.doubleValue ?: continue
        // A target with no sensor strength is always jammed. Otherwise the chance is capped to 0
        // through 1.
        val chance = if (targetSensorStrength <= 0) 1.0 else (strength * ecmResistance / targetSensorStrength).coerceIn(0.0, 1.0)
        // Every drone rolls independently. For example, 2 drones at 0.3 fail together with
        // probability 0.49, so the jam chance is 0.51.
        failChance *= (1 - chance).pow(group.size)
    }
    return 1 - failChance
}

/** How many charges of the type fit in the module; null when that can't be determined. */
fun maxLoadedChargeAmount(moduleType: ModuleType, chargeType: ChargeType): Int? {
    val capacity = moduleType.volumeCapacity() ?: return null
    val volume = chargeType.volume.takeIf { it > 0 } ?: return null
    // The epsilon keeps an exact fit from losing one charge to rounding. For example, 0.3 / 0.1 is
    // 2.9999999999999996, which would floor to 2.
    return floor(capacity / volume + 1e-9).toInt()
}

/**
 * The recharge rate per second of a capacitor or shield holding currentAmount out of totalAmount,
 * which fully recharges in rechargeTime milliseconds.
 */
fun rechargeRate(currentAmount: Double, totalAmount: Double, rechargeTime: Double): Double {
    // No capacity or no recharge time means no recharge, and avoids dividing by zero.
    if (totalAmount <= 0 || rechargeTime <= 0) return 0.0
    val fraction = (currentAmount / totalAmount).coerceIn(0.0, 1.0)
    // The rate peaks at a quarter full, where √0.25 − 0.25 = 0.25. For example, 1000 with 250000
    // ms peaks at 10 × 1000 / 250 × 0.25 = 10 per second.
    return 10 * totalAmount / (rechargeTime / 1000) * (sqrt(fraction) - fraction)
}

/** The peak of [rechargeRate], reached at a quarter of the total. */
fun maxRechargeRate(totalAmount: Double, rechargeTime: Double): Double = rechargeRate(totalAmount / 4, totalAmount, rechargeTime)
