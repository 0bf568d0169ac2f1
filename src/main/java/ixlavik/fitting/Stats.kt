package ixlavik.fitting

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import eve.data.DamageType
import eve.data.RepairedLayer
import eve.data.SensorType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

/** One layer of a fit's defenses: its hit points and resonances against each damage type. */
open class ItemDefense internal constructor(
    val name: String,
    private val fit: Fit,
    val hp: AttributeProperty<Double>,
    val resonances: ValueByEnum<DamageType, AttributeProperty<Double>>,
) {
    /**
     * The resonance is averaged over the damage pattern. For example, a 50/50 split against
     * resonances of 0.5 and 0.3 gives 0.4, and a factor of 2.5.
     */
    private val resistFactorState = derivedStateOf {
        val fractions = fit.incomingDamage.fractions()
        val resonance = DamageType.entries.sumOf { fractions.getValue(it) * resonances[it].doubleValue }
        // A resonance of zero or below would give an infinite or negative factor, so it counts as
        // no resistance.
        if (resonance <= 0.0) 1.0 else resistFactor(resonance)
    }

    /** The layer's EHP multiplier under the incoming damage pattern (uniform when there is none). */
    val resistFactor: Double
        get() = resistFactorState.value

    /** Converts hit points of this layer to effective hit points. */
    fun toEhp(hp: Double): Double = hp * resistFactor

    val ehp: Double
        get() = toEhp(hp.doubleValue)

    /**
     * The name must match a RepairedLayer constant, ignoring case; valueOf throws otherwise.
     */
    private val layer = RepairedLayer.valueOf(name.uppercase())

    /** Hit points repaired per second by the fit's own modules. */
    val hpRepairedLocally: Double
        get() = fit.hpRepairedLocally(layer)

    /**
     * Repairs are converted with the same resist factor as the layer's hit points.
     */
    val ehpRepairedLocally: Double
        get() = toEhp(hpRepairedLocally)

    /** Hit points repaired per second by friendly fits. */
    val hpRepairedRemotely: Double
        get() = fit.hpRepairedRemotely(layer)

    val ehpRepairedRemotely: Double
        get() = toEhp(hpRepairedRemotely)

    override fun toString() = name
}

/** The shield layer, which also regenerates passively. */
class ShieldDefense internal constructor(
    fit: Fit,
    hp: AttributeProperty<Double>,
    resonances: ValueByEnum<DamageType, AttributeProperty<Double>>,
    val rechargeTime: AttributeProperty<Double>,
) : ItemDefense("Shield", fit, hp, resonances) {
    /** The highest passive regeneration, in hit points per second. */
    val peakRegenHpPerSecond: Double
        get() = maxRechargeRate(hp.doubleValue, rechargeTime.doubleValue)

    val peakRegenEhpPerSecond: Double
        get() = toEhp(peakRegenHpPerSecond)
}

class Defenses internal constructor(fit: Fit) {
    private fun resonancesOf(fit: Fit, layer: String) =
        valueByEnum { damageType: DamageType -> fit.ship.resonance(layer, damageType) }

    /**
     * The ship takes lowercase layer names. The display names passed to the layers must match
     * RepairedLayer when uppercased.
     */
    val shield = ShieldDefense(fit, fit.ship.hitPoints("shield"), resonancesOf(fit, "shield"), fit.ship.shieldRechargeTime)
    val armor = ItemDefense("Armor", fit, fit.ship.hitPoints("armor"), resonancesOf(fit, "armor"))
    val structure = ItemDefense("Structure", fit, fit.ship.hitPoints("structure"), resonancesOf(fit, "structure"))

    private val layers = listOf(shield, armor, structure)

    val hp: Double
        get() = layers.sumOf { it.hp.doubleValue }

    /**
     * Each layer applies its own resist factor, so total EHP is not total HP times one factor.
     */
    val ehp: Double
        get() = layers.sumOf { it.ehp }
}

/** Whether the capacitor holds with the fit's active modules. */
sealed class CapacitorStability(
    /** Energy added per second by capacitor boosters. */
    val capGain: Double,
    /** Energy used per second by active modules. */
    val capDrain: Double,
) {
    /** The capacitor settles at the given fraction of its capacity. */
    class Stable(val minCapacityRelative: Double, capGain: Double, capDrain: Double) : CapacitorStability(capGain, capDrain)

    /** The capacitor runs out after the given number of seconds. */
    class Unstable(val timeUntilDepleted: Double, capGain: Double, capDrain: Double) : CapacitorStability(capGain, capDrain)
}

class Capacitor internal constructor(private val fit: Fit) {
    val capacity: AttributeProperty<Double> = fit.ship.capacitorCapacity

    /** The time to recharge fully from empty, in milliseconds. */
    val rechargeTime: AttributeProperty<Double> = fit.ship.capacitorRechargeTime

    /** The highest recharge rate, in energy per second. */
    val peakRechargeRate: Double
        get() = maxRechargeRate(capacity.doubleValue, rechargeTime.doubleValue)

    /**
     * Derived state reruns the simulation only when the capacity, recharge time or the capacitor
     * uses it reads change.
     */
    private val stabilityState = derivedStateOf {
        simulateCapacitor(capacity.doubleValue, rechargeTime.doubleValue, fit.capacitorUses())
    }

    val stability: CapacitorStability
        get() = stabilityState.value
}

class Targeting internal constructor(fit: Fit) {
    val scanResolution: AttributeProperty<Double> = fit.ship.scanResolution

    val sensors = Sensors(fit)

    class Sensors internal constructor(private val fit: Fit) {
        /** The ship's sensor type: the one with the highest strength. */
        val type: SensorType
            get() = SensorType.entries.maxBy { fit.ship.sensorStrength.getValue(it).doubleValue }

        val strength: AttributeProperty<Double>
            get() = fit.ship.sensorStrength.getValue(type)
    }
}

class Propulsion internal constructor(private val fit: Fit) {
    val maxVelocity: Double
        get() = fit.maxVelocity()

    val mass: AttributeProperty<Double> = fit.ship.mass

    val inertiaModifier: AttributeProperty<Double> = fit.ship.inertiaModifier
}

class ElectronicWarfare internal constructor(fit: Fit) {
    /** The resonance of energy neutralization: 1 takes it in full. */
    val energyNeutralizationResistance: AttributeProperty<Double> = fit.ship.energyNeutralizationResistance

    val ecmResistance: AttributeProperty<Double> = fit.ship.ecmResistance
}
