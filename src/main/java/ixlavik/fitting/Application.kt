package ixlavik.fitting

import eve.data.SensorType
import ixlavik.fitting.items.Module
import kotlin.math.asinh
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The fraction of its strength an effect with the given optimal range and falloff has at the given
 * distance: full within optimal, half at optimal + falloff. Without falloff it ends at optimal.
 */
fun rangeEffectiveness(distance: Double, optimalRange: Double, falloffRange: Double): Double {
    // Distances inside optimal count as zero beyond it, so the result there is exactly 1, even
    // when there is no falloff.
    val beyondOptimal = (distance - optimalRange).coerceAtLeast(0.0)
    if (beyondOptimal == 0.0) return 1.0
    if (falloffRange <= 0) return 0.0
    // With 10 km falloff, 10 km beyond optimal gives 0.5 and 20 km beyond gives 0.5^4 = 0.0625.
    return 0.5.pow((beyondOptimal / falloffRange).pow(2))
}

/**
 * The chance that a turret hits a target at the given distance that orbits it at [targetVelocity]
 * (m/s, across the line of sight) and has the given signature radius.
 */
fun turretChanceToHit(
    distance: Double,
    optimalRange: Double,
    falloffRange: Double,
    trackingSpeed: Double,
    optimalSignatureRadius: Double,
    targetSignatureRadius: Double,
    targetVelocity: Double,
): Double {
    // At zero distance the angular velocity is taken as zero, so there is no division by zero and
    // tracking plays no part.
    val angularVelocity = if (distance > 0) targetVelocity / distance else 0.0
    // Zero tracking speed against a moving target makes the term infinite, so the chance becomes
    // 0.
    val trackingTerm = if (angularVelocity == 0.0 || targetSignatureRadius.isInfinite()) 0.0
        else if (trackingSpeed <= 0) Double.POSITIVE_INFINITY
        else angularVelocity * optimalSignatureRadius / (trackingSpeed * targetSignatureRadius)
    // Without falloff the range term is 0 inside optimal and infinite beyond it, so the chance
    // drops straight from the tracking value to 0.
    val rangeTerm = if (falloffRange <= 0) (if (distance > optimalRange) Double.POSITIVE_INFINITY else 0.0)
        else (distance - optimalRange).coerceAtLeast(0.0) / falloffRange
    return 0.5.pow(trackingTerm.pow(2) + rangeTerm.pow(2))
}

/**
 * The fraction of a missile's damage a target with the given signature radius and velocity takes.
 */
fun missileDamageFactor(
    explosionRadius: Double,
    explosionVelocity: Double,
    damageReductionFactor: Double,
    targetSignatureRadius: Double,
    targetVelocity: Double,
): Double {
    // An infinite signature or a non-positive explosion radius takes full damage, and this also
    // avoids dividing by zero.
    if (targetSignatureRadius.isInfinite() || explosionRadius <= 0) return 1.0
    val signatureFactor = targetSignatureRadius / explosionRadius
    // A target at rest is never limited by explosion velocity.
    val velocityFactor = if (targetVelocity <= 0) Double.POSITIVE_INFINITY
        else (signatureFactor * explosionVelocity / targetVelocity).pow(damageReductionFactor)
    // A signature of 40 against an explosion radius of 80 caps the factor at 0.5, however slow the
    // target is.
    return minOf(1.0, signatureFactor, velocityFactor)
}

/**
 * The velocity of a ship after accelerating from rest for [time] seconds towards its max velocity,
 * with the time constant mass × inertia modifier / 10⁶ (as in [distanceTravelled]).
 */
fun velocityAfter(maxVelocity: Double, mass: Double, inertiaModifier: Double, time: Double): Double {
    // For example, mass 1,000,000 with inertia modifier 0.5 gives a time constant of 0.5 s; after
    // 0.5 s the ship has about 63% of max velocity.
    val timeConstant = mass * inertiaModifier / 1_000_000
    if (timeConstant <= 0) return maxVelocity
    return maxVelocity * (1 - exp(-time / timeConstant))
}

/** The time, in seconds, a ship with the given scan resolution takes to lock a target of the signature radius. */
fun lockTime(scanResolution: Double, targetSignatureRadius: Double): Double {
    if (scanResolution <= 0 || targetSignatureRadius <= 0) return Double.POSITIVE_INFINITY
    // For example, scan resolution 400 and signature 100: asinh(100) ≈ 5.298, squared ≈ 28.07, so
    // 40000 / 11229 ≈ 3.56 s.
    return 40_000 / (scanResolution * asinh(targetSignatureRadius).pow(2))
}

/**
 * The fraction of its capacitor the fit holds over time, from full: the level just after each
 * capacitor use (and at the end) up to [duration] seconds, as (seconds, fraction) pairs. Uses run as
 * in the stability simulation; an own activation that finds too little energy does not run.
 */
fun Fit.capacitorLevelOverTime(duration: Double): List<Pair<Double, Double>> {
    val capacity = capacitor.capacity.doubleValue
    val rechargeTime = capacitor.rechargeTime.doubleValue
    // Without capacity the curve is flat at 0, which also avoids dividing by zero below.
    if (capacity <= 0) return listOf(0.0 to 0.0, duration to 0.0)
    val uses = capacitorUses()
    fun recharged(level: Double, time: Double): Double {
        if (rechargeTime <= 0) return level
        // rechargeTime is in milliseconds and time is in seconds, hence the factor 1000. The time
        // constant is a fifth of the recharge time.
        val root = 1 - (1 - sqrt((level / capacity).coerceIn(0.0, 1.0))) * exp(-time * 1000 / (rechargeTime / 5))
        return capacity * root * root
    }
    val nextTimes = DoubleArray(uses.size)
    val cyclesDone = IntArray(uses.size)
    val points = mutableListOf(0.0 to 1.0)
    var level = capacity
    var time = 0.0
    while (true) {
        // Every use starts at time 0. With no uses the index is null, and only the end point at
        // the duration is added.
        val index = nextTimes.indices.minByOrNull { nextTimes[it] }
        val eventTime = index?.let { nextTimes[it] / 1000 } ?: duration
        if (index == null || eventTime > duration) {
            points.add(duration to recharged(level, duration - time) / capacity)
            return points
        }
        // The curve between uses is drawn through a few points of the recharge
        val steps = min(8, ((eventTime - time) / 0.5).toInt())
        for (step in 1 until steps) {
            val t = time + (eventTime - time) * step / steps
            points.add(t to recharged(level, t - time) / capacity)
        }
        level = recharged(level, eventTime - time)
        time = eventTime
        val use = uses[index]
        // A skipped activation still counts as a cycle and schedules its next one.
        if (!use.isOwnActivation || level >= use.amount)
            level = (level - use.amount).coerceIn(0.0, capacity)
        points.add(time to level / capacity)
        cyclesDone[index]++
        val reload = use.cyclesBeforeReload?.takeIf { cyclesDone[index] % it == 0 }?.let { use.reloadTime } ?: 0.0
        nextTimes[index] += use.period + reload
    }
}

/**
 * The chance that the ECM module jams a target with the given sensor type and strength at the
 * given distance; its strength is scaled by the target's ECM resistance and the range.
 */
fun Module.jamChance(sensorType: SensorType, targetSensorStrength: Double, distance: Double, ecmResistance: Double = 1.0): Double {
    // If the data has no attribute for this sensor type, the module has no strength and the chance
    // is 0.
    val strength = engine.data.attribute("scan${sensorType.displayName}StrengthBonus")?.let { doubleProperty(it).doubleValue } ?: return 0.0
    if (strength <= 0) return 0.0
    val effectiveness = rangeEffectiveness(distance, optimalRange?.doubleValue ?: 0.0, falloffRange?.doubleValue ?: 0.0)
    // A target with no sensor strength is always jammed, subject to range.
    val chance = if (targetSensorStrength <= 0) 1.0 else (strength * ecmResistance / targetSensorStrength).coerceIn(0.0, 1.0)
    return chance * effectiveness
}

/** The damage per second the module deals while active, of all types together. */
fun Module.damagePerSecond(): Double = damagePerSecondByType().values.sum()

/** The value of the named attribute of the item, or null when the game data has no such attribute. */
fun EveItem<*>.attributeValueOrNull(name: String): Double? =
    engine.data.attribute(name)?.let { doubleProperty(it).doubleValue }
