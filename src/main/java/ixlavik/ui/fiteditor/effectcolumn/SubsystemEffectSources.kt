/*
 * Builds the effect sources of a subsystem's rows. Each source, when asked for a subsystem, walks
 * the subsystem type's effects and their modifiers in order, takes the first modifier whose
 * operation and target attribute match, and reads the subsystem's own property named by that
 * modifier's source attribute. `bonus` matches ADD_PERCENT modifiers and shows a signed
 * percentage; `flat` matches ADD modifiers and shows a unit-formatted amount. The sources hold no
 * per-fit state, so one instance serves every subsystem, and two names can refer to the same
 * instance.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.AttributeModifier.Operation
import eve.data.EveData
import eve.data.asCapacitorEnergy
import eve.data.asCpu
import eve.data.asDistance
import eve.data.asHitPoints
import eve.data.asPower
import eve.data.asVolume
import eve.data.types.ShipType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Subsystem

/**
 * Available subsystem effect sources. Each shows the subsystem's own attribute that is the magnitude
 * of its modifier of one of the named attributes; percentage bonuses are per level of the subsystem
 * skill. A subsystem without such a modifier shows no row.
 */
internal object SubsystemEffectSources {

    /**
     * The subsystem's property that is the magnitude of its [operation] modifier of one of
     * [attributeNames] (with the named source attribute, if given); null when it has none or it is 0.
     */
    private fun Subsystem.bonusProperty(
        operation: Operation,
        attributeNames: Array<out String>,
        sourceName: String?,
    ): AttributeProperty<Double>? = type.effects.asSequence().flatMap { it.modifiers }
        .firstOrNull { modifier ->
            (modifier.operation == operation) && (modifier.attribute.name in attributeNames) &&
                ((sourceName == null) || (modifier.sourceAttribute?.name == sourceName))
        }
        ?.sourceAttribute?.let { property(it.name) }?.takeIf { it.value != 0.0 }

    /**
     * Only the first matching modifier counts, so when a subsystem modifies several of
     * [attributeNames] (e.g. both "cpu" and "power"), the row shows the magnitude of whichever
     * comes first in effect order. [sourceName] is named-only because it follows the vararg.
     */
    private fun bonus(description: String, vararg attributeNames: String, sourceName: String? = null) =
        SubsystemPropertyEffectSource(
            property = { bonusProperty(Operation.ADD_PERCENT, attributeNames, sourceName) },
            description = "$description per level",
            formatValue = { value: Double, isCellDisplay: Boolean -> value.asStandardPercentage(isCellDisplay, withSign = true) }
        )

    /**
     * Matches a single target attribute. The "+" is added only for positive values; a negative
     * value gets no prefix here, so any sign it shows comes from [valueText]. A zero property
     * never reaches this, because bonusProperty drops it.
     */
    private fun flat(description: String, attributeName: String, valueText: (Double) -> String) =
        SubsystemPropertyEffectSource(
            property = { bonusProperty(Operation.ADD, arrayOf(attributeName), null) },
            description = description,
            formatValue = { value: Double -> (if (value > 0) "+" else "") + valueText(value) }
        )

    /**
     * The four racial strengths. SENSOR_STRENGTH_BONUS matches a modifier of any of them, and the
     * ECM source matches them with "Bonus" appended.
     */
    private val SENSOR_STRENGTHS = arrayOf("scanGravimetricStrength", "scanLadarStrength", "scanMagnetometricStrength", "scanRadarStrength")

    /**
     * The percentage and flat sources of one attribute differ only in operation, so a subsystem
     * with both an ADD_PERCENT and an ADD modifier of "powerOutput" gets both rows.
     */
    val POWER_OUTPUT_PCT_BONUS = bonus("powergrid output", "powerOutput")
    val POWER_OUTPUT_FLAT_BONUS = flat("powergrid output", "powerOutput") { it.asPower(withUnits = true) }
    val CPU_OUTPUT_PCT_BONUS = bonus("CPU output", "cpuOutput")
    val CPU_OUTPUT_FLAT_BONUS = flat("CPU output", "cpuOutput") { it.asCpu(withUnits = true) }
    val CAPACITOR_CAPACITY_PCT_BONUS = bonus("capacitor capacity", "capacitorCapacity")
    val CAPACITOR_CAPACITY_FLAT_BONUS = flat("capacitor capacity", "capacitorCapacity") { it.asCapacitorEnergy() }
    val CAPACITOR_RECHARGE_TIME_BONUS = bonus("capacitor recharge time", "rechargeRate")
    val ENERGY_WARFARE_RESISTANCE_BONUS = bonus("energy neutralizer effect on ship", "energyWarfareResistance")

    val SENSOR_STRENGTH_BONUS = bonus("sensor strength", *SENSOR_STRENGTHS)
    val TARGETING_RANGE_BONUS = bonus("targeting range", "maxTargetRange")
    /**
     * The same instance as TARGETING_RANGE_BONUS, so both names give identical rows.
     */
    val MAX_TARGETING_RANGE_BONUS = TARGETING_RANGE_BONUS
    val SCAN_RESOLUTION_BONUS = bonus("scan resolution", "scanResolution")
    /**
     * `toInt` truncates the value, so a modifier magnitude of 2.0 is shown as "+2".
     */
    val MAX_LOCKED_TARGET_BONUS = flat("max. locked targets", "maxLockedTargets") { it.toInt().toString() }

    val ARMOR_HITPOINTS_PCT_BONUS = bonus("armor hitpoints", "armorHP")
    val ARMOR_HITPOINTS_FLAT_BONUS = flat("armor hitpoints", "armorHP") { it.asHitPoints() }
    val SHIELD_HITPOINTS_PCT_BONUS = bonus("shield hitpoints", "shieldCapacity")
    val SHIELD_HITPOINTS_FLAT_BONUS = flat("shield hitpoints", "shieldCapacity") { it.asHitPoints() }
    /**
     * Structure has only a flat source; a percentage modifier of "hp" finds no source in this
     * group.
     */
    val STRUCTURE_HITPOINTS_FLAT_BONUS = flat("structure hitpoints", "hp") { it.asHitPoints() }
    /**
     * Matches either layer, and shows whichever modifier of the two is found first.
     */
    val BUFFER_PCT_BONUS = bonus("shield and armor hitpoints", "shieldCapacity", "armorHP")
    /**
     * These three sources all match "overloadHardeningBonus" and differ only in description, so
     * for a given subsystem they find the same property.
     */
    val ARMOR_HARDENER_OVERHEAT_BONUS = bonus("armor hardener overheating bonus", "overloadHardeningBonus")
    val SHIELD_HARDENER_OVERHEAT_BONUS = bonus("shield hardener overheating bonus", "overloadHardeningBonus")
    val RESIST_HARDENER_OVERHEAT_BONUS = bonus("resistance module overheating bonus", "overloadHardeningBonus")
    val SIGNATURE_RADIUS_PENALTY = flat("signature radius", "signatureRadius") { it.asDistance() }
    /**
     * Found as an ADD_PERCENT modifier of "massAddition", like the other percentage sources.
     */
    val REDUCTION_IN_ARMOR_PLATE_MASS_PENALTY = bonus("armor plate mass", "massAddition")

    val NEUT_AMOUNT_BONUS = bonus("energy neutralizer amount", "energyNeutralizerAmount")
    val OVERHEATING_NEUTS_BONUS = bonus("energy neutralizer overheating bonus", "overloadRangeBonus")
    val REDUCTION_IN_OVERHEAT_DAMAGE = bonus("overheating damage", "heatDamage")
    val REDUCTION_IN_FITTING_NEUTS = bonus("energy neutralizer powergrid need", "power")
    /**
     * "maxRange" lands in the vararg, not in sourceName, so the targets are the four
     * "...StrengthBonus" names plus "maxRange"; the first modifier of any of these five gives the
     * value.
     */
    val ECM_TARGETED_ECM_STRENGTH_AND_OPTIMAL_BONUS =
        bonus("ECM strength and optimal range", *SENSOR_STRENGTHS.map { it + "Bonus" }.toTypedArray(), "maxRange")
    val OVERHEATING_TARGETED_ECM_BONUS = bonus("ECM overheating bonus", "overloadECMStrengthBonus")
    /**
     * With no source name, this matches the first ADD_PERCENT "maxRange" modifier, just as the
     * warp disruptor, command burst and optimal range sources do, so on one subsystem they all
     * read the same property.
     */
    val WEB_RANGE_BONUS = bonus("stasis webifier range", "maxRange")
    val WEB_OVERHEATING_BONUS = bonus("stasis webifier overheating bonus", "overloadRangeBonus")
    val WARP_DISRUPTION_RANGE_BONUS = bonus("warp disruptor range", "maxRange")
    val WARP_DISRUPTION_OVERHEATING_BONUS = bonus("warp disruptor overheating bonus", "overloadRangeBonus")

    val SCANNING_PROBE_STRENGTH_BONUS = bonus("scan probe strength", "baseSensorStrength")
    val REDUCTION_IN_CLOAK_CPU_NEED = bonus("cloaking device CPU need", "cpu")
    val CLOAK_REACTIVATION_DELAY = bonus("cloaking device reactivation delay", "moduleReactivationDelay")
    val CARGO_CAPACITY_BONUS = bonus("cargo capacity", "capacity")

    /**
     * Any of the four damage types matches, so a subsystem that modifies only kinetic damage also
     * gets a row from this source.
     */
    val ASSAULT_OPTIMIZATION_MISSILE_DAMAGE_BONUS =
        bonus("missile damage", "emDamage", "thermalDamage", "kineticDamage", "explosiveDamage")
    val ACCELERATED_EJECTION_BAY_MISSILE_DAMAGE_BONUS = bonus("kinetic missile damage", "kineticDamage")
    val MISSILE_EXPLOSION_VELOCITY_BONUS = bonus("missile explosion velocity", "aoeVelocity")
    /**
     * "cpu" and "power" are searched together, so the row shows one percentage even when both
     * needs are reduced.
     */
    val REDUCTION_IN_MEDIUM_LAUNCHER_FITTING = bonus("medium launcher CPU and powergrid need", "cpu", "power")

    /** The launcher rate of fire bonus given by the subsystem's bonus attribute number [index] (from 0). */
    fun mediumMissileLauncherRowBonus(index: Int) =
        bonus("medium launcher rate of fire", "speed", sourceName = "subsystemBonus${index + 1}")

    /** The missile velocity bonus given by the subsystem's bonus attribute number [index] (from 0). */
    fun mediumMissileVelocityBonusProperty(index: Int) =
        bonus("missile velocity", "maxVelocity", sourceName = "subsystemBonus${index + 1}")

    /**
     * The turret damage sources below match the same "damageMultiplier" target and differ only in
     * description.
     */
    val DRONE_DAMAGE_BONUS = bonus("drone damage", "damageMultiplier")
    /**
     * The value is truncated and given a fixed unit, so 25.0 is shown as "+25 Mbit/s".
     */
    val DRONE_BANDWIDTH_BONUS = flat("drone bandwidth", "droneBandwidth") { "${it.toInt()} Mbit/s" }
    val DRONE_CAPACITY_BONUS = flat("drone bay capacity", "droneCapacity") { it.asVolume(withUnits = true) }
    /**
     * Four target attributes; the first matching modifier among damage and the three hitpoint
     * layers gives the single value shown.
     */
    val DRONE_DAMAGE_AND_HITPOINTS_BONUS = bonus("drone damage and hitpoints", "damageMultiplier", "hp", "armorHP", "shieldCapacity")
    val DRONE_VELOCITY_AND_TRACKING_SPEED_BONUS = bonus("drone velocity and tracking speed", "maxVelocity", "trackingSpeed")

    val MEDIUM_ENERGY_TURRET_DAMAGE_BONUS = bonus("medium energy turret damage", "damageMultiplier")
    val MEDIUM_ENERGY_TURRET_OPTIMAL_RANGE_BONUS = bonus("medium energy turret optimal range", "maxRange")
    /**
     * Matches the same "capacitorNeed" target as the propulsion and remote repairer activation
     * cost sources.
     */
    val MEDIUM_ENERGY_TURRET_ACTIVATION_COST_BONUS = bonus("medium energy turret activation cost", "capacitorNeed")
    val REDUCTION_IN_MEDIUM_ENERGY_TURRET_FITTING = bonus("medium energy turret CPU and powergrid need", "cpu", "power")
    val MEDIUM_HYBRID_TURRET_DAMAGE_BONUS = bonus("medium hybrid turret damage", "damageMultiplier")
    val MEDIUM_HYBRID_TURRET_OPTIMAL_RANGE_BONUS = bonus("medium hybrid turret optimal range", "maxRange")
    val MEDIUM_HYBRID_TURRET_FALLOFF_BONUS = bonus("medium hybrid turret falloff", "falloff")
    val MEDIUM_HYBRID_TURRET_TRACKING_SPEED_BONUS = bonus("medium hybrid turret tracking speed", "trackingSpeed")
    val REDUCTION_IN_MEDIUM_HYBRID_TURRET_FITTING = bonus("medium hybrid turret CPU and powergrid need", "cpu", "power")
    val MEDIUM_PROJECTILE_TURRET_DAMAGE_BONUS = bonus("medium projectile turret damage", "damageMultiplier")
    /**
     * Optimal range and falloff share one row, which shows the first matching modifier.
     */
    val MEDIUM_PROJECTILE_TURRET_OPTIMAL_AND_FALLOFF_BONUS = bonus("medium projectile turret optimal range and falloff", "maxRange", "falloff")
    val MEDIUM_PROJECTILE_TURRET_TRACKING_SPEED_BONUS = bonus("medium projectile turret tracking speed", "trackingSpeed")
    val REDUCTION_IN_MEDIUM_PROJECTILE_TURRET_FITTING = bonus("medium projectile turret CPU and powergrid need", "cpu", "power")

    val REDUCTION_IN_COMMAND_BURST_FITTING = bonus("command burst CPU need", "cpu")
    val COMMAND_BURST_RANGE_BONUS = bonus("command burst range", "maxRange")
    val REMOTE_ARMOR_REPAIRER_OPTIMAL_BONUS = bonus("remote armor repairer optimal range", "maxRange")
    /**
     * Falloff here is matched through "falloffEffectiveness", while the hybrid turret source
     * matches "falloff".
     */
    val REMOTE_ARMOR_REPAIRER_FALLOFF_BONUS = bonus("remote armor repairer falloff", "falloffEffectiveness")
    val REMOTE_SHIELD_BOOSTER_FALLOFF_BONUS = bonus("remote shield booster falloff", "falloffEffectiveness")
    val REDUCTION_IN_MED_REMOTE_SHIELD_BOOSTER_FITTING = bonus("medium remote shield booster CPU and powergrid need", "cpu", "power")
    val REDUCTION_IN_MED_REMOTE_ARMOR_REPAIRER_FITTING = bonus("medium remote armor repairer CPU and powergrid need", "cpu", "power")

    val WARP_SPEED_BONUS = bonus("warp speed", "warpSpeedMultiplier")
    /**
     * The same instance as WARP_SPEED_BONUS, so both names give identical rows.
     */
    val WARP_SPEED_INVERTED_BONUS = WARP_SPEED_BONUS
    val WARP_CAPACITOR_NEED_BONUS = bonus("warp capacitor need", "warpCapacitorNeed")
    val INTERDICTION_NULLIFIER_DURATION_BONUS = bonus("interdiction nullifier duration", "duration")
    val REDUCTION_IN_INTERDICTION_NULLIFIER_REACTIVATION_DELAY = bonus("interdiction nullifier reactivation delay", "moduleReactivationDelay")
    val REDUCTION_IN_INTERDICTION_NULLIFIER_MAX_TARGETING_RANGE_PENALTY = bonus("interdiction nullifier targeting range penalty", "maxTargetRangeBonus")
    /**
     * A separate instance from AGILITY_BONUS, but with the same description and target, so the two
     * give identical rows.
     */
    val INERTIA_MODIFIER_PENALTY = bonus("inertia modifier", "agility")
    val AFTERBURNER_SPEED_BONUS = bonus("afterburner speed boost", "speedFactor")
    val REDUCTION_IN_MWD_SIG_RADIUS_PENALTY = bonus("microwarpdrive signature radius penalty", "signatureRadiusBonus")
    val PROPMOD_OVERHEATING_BONUS = bonus("propulsion module overheating bonus", "overloadSpeedFactorBonus")
    val REDUCTION_IN_PROPMOD_ACTIVATION_COST = bonus("propulsion module activation cost", "capacitorNeed")
    val MAX_SPEED_BONUS = bonus("max. velocity", "maxVelocity")
    val AGILITY_BONUS = bonus("inertia modifier", "agility")

    // The hull-specific bonuses are found from the subsystem's own modifiers, whatever its hull
    @Suppress("UNUSED_PARAMETER")
    fun defensiveRepBonus(eveData: EveData, shipType: ShipType) =
        bonus("shield booster or armor repairer amount", "shieldBonus", "armorDamageAmount")

    /**
     * The arguments are ignored, so each call returns a new source that behaves like every other
     * one from this function.
     */
    @Suppress("UNUSED_PARAMETER")
    fun defensiveRepOverheatBonus(eveData: EveData, shipType: ShipType) =
        bonus("shield booster or armor repairer overheating bonus", "overloadShieldBonus", "overloadArmorDamageAmount")

    /**
     * Matches a modifier of any of the three warfare buff values and shows the first one found.
     */
    @Suppress("UNUSED_PARAMETER")
    fun offensiveCommandBurstBonus(eveData: EveData, shipType: ShipType) =
        bonus("command burst strength", "warfareBuff1Value", "warfareBuff2Value", "warfareBuff3Value")

    /**
     * Each call builds a new source that matches ADD_PERCENT modifiers of "capacitorNeed",
     * regardless of the arguments.
     */
    @Suppress("UNUSED_PARAMETER")
    fun offensiveRemoteRepairActivationReduction(eveData: EveData, shipType: ShipType) =
        bonus("remote repairer activation cost", "capacitorNeed")

    /**
     * The same two overheating targets as the defensive repair overheating source, under a
     * different description.
     */
    @Suppress("UNUSED_PARAMETER")
    fun offensiveRemoteRepairOverheatingBonus(eveData: EveData, shipType: ShipType) =
        bonus("remote repairer overheating bonus", "overloadShieldBonus", "overloadArmorDamageAmount")
}
