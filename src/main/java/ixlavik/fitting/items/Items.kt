/*
 * Defines the items a fit holds (hull, modules, charges, drone groups, implants, boosters,
 * subsystems, tactical modes, environments, cargo, command buffs and skills), all built on
 * FitEveItem. FitEveItem exposes attributes as properties looked up by name in the engine's game
 * data, created lazily on first read. Each subclass overrides isActive so that activeSpecs keeps
 * only the modifier specs its current state allows. The state that decides this (module state and
 * charge, enabled flags, drone size and activity, spool-up and adaptation cycles) lives in Compose
 * state holders, and the module setters that take a ModificationScope run the engine's
 * modification check before writing. Some properties have no attribute value behind them; a pin
 * lambda computes their values instead, as with spool-up and adaptation cycles, missing resonances
 * and command buff values.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import eve.data.Attribute
import eve.data.DamagePattern
import eve.data.DamageType
import eve.data.MiningInfo
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.SensorType
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.ModuleOrDroneType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import ixlavik.fitting.Activation
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FitItemWithEnabledState
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.MissileRange
import ixlavik.fitting.ModifierSpec
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.adaptedResistanceBonus
import ixlavik.fitting.buffValue
import ixlavik.fitting.damagePerSecondByType
import ixlavik.fitting.missileRange

/** An item of a fit whose attribute values are computed from the fit's modifiers. */
abstract class FitEveItem<T : EveItemType> internal constructor(
    engine: FittingEngine,
    final override val fit: Fit,
    type: T,
) : EveItem<T>(engine, type), FitItem {
    /**
     * Returns the fit passed to the constructor, so an item's host fit is the fit that owns it.
     */
    override val hostFit: Fit
        get() = fit

    /**
     * Looks the attribute up by name in the engine's game data and returns null when the data has
     * no attribute of that name; the prop helpers below each treat that null in their own way.
     */
    internal fun attr(name: String): Attribute<*>? = engine.data.attribute(name)

    /** A property of the named attribute; 0 when the data has none. */
    internal fun prop(name: String) = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { doubleProperty(attr(name)) }

    /** A property of the named attribute, or null when the item's type has no value for it. */
    internal fun optionalProp(name: String) = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The attribute must exist in the data and also have a value on this item's type,
        // otherwise the delegate yields null; callers can therefore tell a missing value apart
        // from a zero one. For example, a module type without 'falloff' gets a null falloffRange
        // instead of a property reading 0.
        attr(name)?.takeIf { type.attributeValues.has(it) }?.let { doubleProperty(it) }
    }

    /** A property whose value is null when the item's type has no value for it. */
    internal fun nullableProp(name: String) = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { nullableDoubleProperty(attr(name)) }

    /** Whether a modifier of the given activation applies in the item's current state. */
    internal open fun isActive(activation: Activation): Boolean = true

    /**
     * Keeps only the type's specs whose activation fits the item's current state; a spec tied to a
     * booster side effect also needs that side effect to be on. The base isSideEffectOn is false,
     * so among the shown items only Booster can let such specs through.
     */
    internal open fun activeSpecs(): List<ModifierSpec> =
        engine.data.specsOf(type).filter { isActive(it.activation) && (it.sideEffect == null || isSideEffectOn(it.sideEffect)) }

    internal open fun isSideEffectOn(sideEffect: BoosterType.SideEffect): Boolean = false
}

/** A module or a drone group: the items that have ranges. */
interface ModuleOrDrone<T : ModuleOrDroneType> {
    val type: T
    fun getOptimalRange(effectType: ModuleOrDroneType.EffectType): AttributeProperty<Double>?
    fun getFalloffRange(effectType: ModuleOrDroneType.EffectType): AttributeProperty<Double>?
    fun getTrackingSpeed(effectType: ModuleOrDroneType.EffectType): AttributeProperty<Double>?
}

class Ship internal constructor(engine: FittingEngine, fit: Fit, type: ShipType) : FitEveItem<ShipType>(engine, fit, type) {
    /**
     * Looked up once at construction; when the data lacks it, pilotSecurityStatus is null and
     * setPilotSecurityStatus fails.
     */
    private val securityStatusAttribute = attr("pilotSecurityStatus")

    /** The pilot's security status; null for ships whose bonuses don't depend on it. */
    val pilotSecurityStatus: AttributeProperty<Double>? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The property is exposed only when the hull type has its own value for the attribute or
        // one of its specs reads the attribute as a modifier source; other hulls get null.
        securityStatusAttribute?.takeIf { attribute ->
            type.attributeValues.has(attribute) || engine.data.specsOf(type).any { it.modifier.sourceAttribute == attribute }
        }?.let { doubleProperty(it) }
    }

    /** Sets the pilot's security status; it goes through the scope, so the edit is recorded like any other. */
    @OptIn(EveItem.Experimental::class)
    fun setPilotSecurityStatus(scope: FittingEngine.ModificationScope, value: Double) {
        // Throws IllegalStateException with this message when the data has no security status
        // attribute, rather than ignoring the value.
        val attribute = checkNotNull(securityStatusAttribute) { "The game data has no security status attribute" }
        // The value is passed as a lambda returning the given number, and the call runs with the
        // scope as receiver so that pinPropertyValue is the scope's member.
        with(scope) { pinPropertyValue(attribute, emptyList()) { value } }
    }

    /**
     * Each prop delegate is created at construction and builds its property only on first read,
     * then reuses it.
     */
    val signatureRadius by prop("signatureRadius")
    val radius by prop("radius")
    val turretHardpoints by prop("turretSlotsLeft")
    val launcherHardpoints by prop("launcherSlotsLeft")

    /**
     * Each fitting resource comes as a total and a load read from separate attributes; calibration
     * uses the 'upgrade' attribute names.
     */
    internal val cpuOutput by prop("cpuOutput")
    internal val powerOutput by prop("powerOutput")
    internal val calibration by prop("upgradeCapacity")
    internal val cpuLoad by prop("cpuLoad")
    internal val powerLoad by prop("powerLoad")
    internal val calibrationLoad by prop("upgradeLoad")
    internal val cargoCapacity by prop("capacity")
    internal val droneCapacity by prop("droneCapacity")
    internal val droneControlRange by prop("droneControlDistance")
    internal val maxVelocity by prop("maxVelocity")
    internal val mass by prop("mass")
    /**
     * The ship's agility attribute; Charge.missileRange passes it with mass into missileRange, so
     * missile ranges depend on the hull.
     */
    internal val inertiaModifier by prop("agility")
    internal val capacitorCapacity by prop("capacitorCapacity")
    /**
     * These are read straight from the rate attributes; nothing here converts their units.
     */
    internal val capacitorRechargeTime by prop("rechargeRate")
    internal val shieldRechargeTime by prop("shieldRechargeRate")
    internal val scanResolution by prop("scanResolution")
    internal val droneBandwidth by prop("droneBandwidth")
    internal val energyNeutralizationResistance by resonanceProp("energyWarfareResistance")
    internal val ecmResistance by resonanceProp("ECMResistance")

    /** A resonance property; 1 (no resistance) when the data has no such attribute. */
    private fun resonanceProp(name: String) = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Without the attribute, an unbacked property is made and its pin lambda returns 1.0, so
        // readers never need a null check.
        attr(name)?.let { doubleProperty(it) } ?: property<Double>(null) { it }.also { it.pin = { 1.0 } }
    }
    /**
     * One property per sensor type, named with that type's suffix: RADAR reads
     * 'scanRadarStrength'. All four are built together on first access.
     */
    internal val sensorStrength: Map<SensorType, AttributeProperty<Double>> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        SensorType.entries.associateWith { doubleProperty(attr("scan${it.attributeSuffix}Strength")) }
    }

    /**
     * 'shield' reads shieldCapacity and 'armor' reads armorHP. Any other string, not just
     * 'structure', falls through to hp.
     */
    internal fun hitPoints(layer: String) = when (layer) {
        "shield" -> doubleProperty(attr("shieldCapacity"))
        "armor" -> doubleProperty(attr("armorHP"))
        else -> doubleProperty(attr("hp"))
    }

    /**
     * Structure resonances have no layer prefix. For KINETIC, structure gives
     * 'kineticDamageResonance', while armor gives 'armorKineticDamageResonance' once the damage
     * name's first letter is capitalised.
     */
    private fun resonanceAttribute(layer: String, damageType: DamageType): Attribute<*>? =
        if (layer == "structure") attr(damageType.attributeName + "DamageResonance")
        else attr(layer + damageType.attributeName.replaceFirstChar { it.uppercase() } + "DamageResonance")

    /**
     * Any layer other than 'structure' is used verbatim as the name prefix, so callers must pass
     * 'shield' or 'armor' in lowercase to match the attribute names.
     */
    internal fun resonance(layer: String, damageType: DamageType): AttributeProperty<Double> =
        doubleProperty(resonanceAttribute(layer, damageType))

    /** The rack size the ship type gives. */
    internal fun rackSize(slotType: ModuleSlotType): Int = with(type.fitting.slots) {
        // The when is exhaustive over the enum, so a new ModuleSlotType value will not compile
        // until it is handled here.
        when (slotType) {
            ModuleSlotType.HIGH -> high
            ModuleSlotType.MEDIUM -> med
            ModuleSlotType.LOW -> low
            ModuleSlotType.RIG -> rig
        }
    }
}

/**
 * Used to build attribute names in both Ship.sensorStrength and DroneGroup.ecmStrength; its
 * capitalisation must match the data's names.
 */
private val SensorType.attributeSuffix: String
    get() = when (this) {
        SensorType.RADAR -> "Radar"
        SensorType.LADAR -> "Ladar"
        SensorType.GRAVIMETRIC -> "Gravimetric"
        SensorType.MAGNETOMETRIC -> "Magnetometric"
    }

/**
 * A lowercase prefix for attribute names, used here and in Weapons.kt: '<name>Damage' for weapon
 * damage and '<name>DamageResonance' for structure. Callers capitalise it when it follows a layer
 * name.
 */
internal val DamageType.attributeName: String
    get() = when (this) {
        DamageType.EM -> "em"
        DamageType.THERMAL -> "thermal"
        DamageType.KINETIC -> "kinetic"
        DamageType.EXPLOSIVE -> "explosive"
    }

/**
 * A fitted module. Its state, enabled flag, charge, spool-up and adaptation settings are Compose
 * state, and isActive combines state and flag to choose which of its specs apply.
 */
class Module internal constructor(
    engine: FittingEngine,
    fit: Fit,
    type: ModuleType,
) : FitEveItem<ModuleType>(engine, fit, type), FitItemWithEnabledState, ModuleOrDrone<ModuleType> {
    /**
     * Declared from least to most active. The comparisons such as state >= ACTIVE depend on this
     * declaration order, so any new state must be inserted at its rank.
     */
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    /**
     * New modules start ONLINE; the public state only reads this holder.
     */
    internal val stateState = mutableStateOf(State.ONLINE)
    val state: State
        get() = stateState.value

    /**
     * Enabled by default. When disabled, isActive is false before the state is even looked at, so
     * the module contributes no specs.
     */
    override val enabledState = mutableStateOf(true)

    /** Setting it has the same effect as the scope's setEnabled, and must be done inside modify. */
    override var enabled: Boolean
        get() = enabledState.value
        set(value) {
            // The engine's check runs before the write, so it acts while the flag still holds its
            // old value.
            engine.checkModifying()
            enabledState.value = value
        }

    /**
     * Null while nothing is loaded; damage code in Weapons.kt then reads the damage attributes
     * from the module itself.
     */
    internal val chargeState = mutableStateOf<Charge?>(null)
    val loadedCharge: Charge?
        get() = chargeState.value

    /**
     * Asked of the game data for the module's type on every read; it does not depend on the charge
     * currently loaded.
     */
    val canLoadCharges: Boolean
        get() = engine.data.canLoadCharges(type)

    /**
     * Activations nest. Example: an ACTIVE module applies ALWAYS, ONLINE and ACTIVE specs but not
     * OVERLOAD ones, while an OFFLINE module applies only ALWAYS specs. A disabled module applies
     * none.
     */
    override fun isActive(activation: Activation): Boolean = enabled && when (activation) {
        Activation.ALWAYS -> true
        Activation.ONLINE -> state >= State.ONLINE
        Activation.ACTIVE -> state >= State.ACTIVE
        Activation.OVERLOAD -> state == State.OVERLOADED
    }

    internal val powerNeed by prop("power")
    internal val calibrationNeed by prop("upgradeCost")
    val cpuNeed by prop("cpu")
    val capacitorNeed by prop("capacitorNeed")
    /** The duration of a cycle: a weapon's rate of fire ("speed"), otherwise its activation's duration. */
    val activationDuration by prop(if (attr("speed")?.let { type.attributeValues.has(it) } == true) "speed" else "duration")
    val literalDuration by prop("durationHighisGood")
    val accessDifficultyBonus by prop("accessDifficultyBonus")
    val scanResolutionBonus by prop("scanResolutionBonus")
    val shieldHpBoosted by prop("shieldBonus")
    val signatureRadiusBonus by prop("signatureRadiusBonus")
    val decloakTargetingDelay by prop("cloakingTargetingDelay")
    val targetingRangeBonus by prop("maxTargetRangeBonus")
    /**
     * These optional properties are what the ModuleOrDrone range getters below return.
     */
    val optimalRange by optionalProp("maxRange")
    val falloffRange by optionalProp("falloff")
    val trackingSpeed by optionalProp("trackingSpeed")
    val signatureRadius by optionalProp("signatureRadius")
    val aoeRange by optionalProp("empFieldRange")
    val stabilizeCloakDuration by optionalProp("stabilizeCloakDuration")
    val speedFactor by optionalProp("speedFactor")
    val virusCoherence by optionalProp("virusCoherence")
    val warfareBuff1Value by optionalProp("warfareBuff1Value")

    /**
     * The effect type is ignored; a module has one optimal, falloff and tracking property
     * whichever effect asks.
     */
    override fun getOptimalRange(effectType: ModuleOrDroneType.EffectType) = optimalRange
    override fun getFalloffRange(effectType: ModuleOrDroneType.EffectType) = falloffRange
    override fun getTrackingSpeed(effectType: ModuleOrDroneType.EffectType) = trackingSpeed

    // Spool-up: the damage bonus grows by a step each cycle up to a maximum

    private val spoolupPerCycle = attr("damageMultiplierBonusPerCycle")?.takeIf { type.attributeValues.has(it) }
    /**
     * Each attribute is kept only when the module's type has a value for it. If either is missing,
     * spoolupCyclesProperty and spoolupCycles are null and the module does not spool up.
     */
    private val spoolupMax = attr("damageMultiplierBonusMax")?.takeIf { type.attributeValues.has(it) }
    /**
     * Defaults to Maximum, so a spooling weapon's damage is computed fully spooled until someone
     * sets a cycle count.
     */
    internal val spoolupState = mutableStateOf<SpoolupCycles>(SpoolupCycles.Maximum)

    /** The spool-up cycles; null for modules that don't spool up. */
    val spoolupCycles: SpoolupCycles?
        get() = if (spoolupCyclesProperty == null) null else spoolupState.value

    /** The number of spool-up cycles as a property; null for modules that don't spool up. */
    val spoolupCyclesProperty: AttributeProperty<Double>? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Both attributes are required. The property is built once, and its pin lambda reads
        // spoolupState each time it runs, so setSpoolupCycles changes what it computes without
        // rebuilding it.
        if (spoolupPerCycle == null || spoolupMax == null) null
        else property<Double>(null) { it }.also { property ->
            property.pin = {
                when (val cycles = spoolupState.value) {
                    is SpoolupCycles.Number -> cycles.value
                    // Maximum becomes the cycle count at which the bonus caps, max divided by
                    // per-cycle. Example: a max of 0.5 and 0.05 per cycle give 10 cycles, which
                    // spoolupBonus in Weapons.kt turns back into 10 × 0.05 = 0.5.
                    SpoolupCycles.Maximum -> {
                        val perCycle = doubleProperty(spoolupPerCycle).doubleValue
                        // A zero or negative step would make the division invalid, so in that case
                        // Maximum counts as 0 cycles.
                        if (perCycle <= 0) 0.0 else doubleProperty(spoolupMax).doubleValue / perCycle
                    }
                }
            }
        }
    }

    /**
     * Records the edit through the scope first and only then stores the cycles, so the
     * modification check runs before any state changes.
     */
    fun setSpoolupCycles(scope: FittingEngine.ModificationScope, cycles: SpoolupCycles) {
        recordEdit(scope)
        spoolupState.value = cycles
    }

    /** Passes the unchanged enabled state through the scope, so a scope that records edited fits records this one. */
    private fun recordEdit(scope: FittingEngine.ModificationScope) {
        // This is the same check the enabled setter makes, and it runs before the scope is
        // touched.
        engine.checkModifying()
        with(scope) { setEnabled(enabled) }
    }

    // Adaptation: resistances shift towards the incoming damage over a number of cycles

    internal val adaptationState = mutableStateOf<AdaptationCycles>(AdaptationCycles.Maximum)

    /**
     * A module adapts only if its type has a value for resistanceShiftAmount; this is decided
     * once, at construction.
     */
    private val adapts = attr("resistanceShiftAmount")?.let { type.attributeValues.has(it) } == true

    /** The adaptation cycles; null for modules that don't adapt. */
    val adaptationCycles: AdaptationCycles?
        get() = if (adapts) adaptationState.value else null

    /** The number of adaptation cycles as a property; null for modules that don't adapt. */
    val adaptationCyclesProperty: AttributeProperty<Double>? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Built once, like the spool-up property; its pin lambda reads adaptationState each time
        // it runs.
        if (!adapts) null
        else property<Double>(null) { it }.also { property ->
            property.pin = {
                when (val cycles = adaptationState.value) {
                    is AdaptationCycles.Number -> cycles.cycleCount.toDouble()
                    // Unlike spool-up, where Maximum becomes a finite count, Maximum here is an
                    // unbounded count, positive infinity.
                    AdaptationCycles.Maximum -> Double.POSITIVE_INFINITY
                }
            }
        }
    }

    /**
     * adaptedResistanceBonus is tried first, and the type's own base value is used only when it
     * gives null, so an adapted resistance replaces the type's value instead of adding to it.
     */
    override fun baseValue(attribute: Attribute<*>): Double? = adaptedResistanceBonus(attribute) ?: super.baseValue(attribute)

    /**
     * Same order as setSpoolupCycles: record the edit, then change the state.
     */
    fun setAdaptationCycles(scope: FittingEngine.ModificationScope, cycles: AdaptationCycles) {
        recordEdit(scope)
        adaptationState.value = cycles
    }

    /**
     * Prints the type's name, so two modules of the same type print alike.
     */
    override fun toString() = type.name
}

/**
 * A charge in a module. It belongs to the module's fit and has no state of its own; its specs
 * follow the module's state and enabled flag.
 */
class Charge internal constructor(
    engine: FittingEngine,
    internal val module: Module,
    type: ChargeType,
) : FitEveItem<ChargeType>(engine, module.fit, type) {
    override fun isActive(activation: Activation): Boolean = module.enabled && when (activation) {
        // Unlike a module, even ALWAYS specs need the module to be at least online, so a charge in
        // an offline or disabled module changes nothing.
        Activation.ALWAYS, Activation.ONLINE -> module.state >= Module.State.ONLINE
        Activation.ACTIVE -> module.state >= Module.State.ACTIVE
        Activation.OVERLOAD -> module.state == Module.State.OVERLOADED
    }

    val missileVelocity by optionalProp("maxVelocity")
    /**
     * missileVelocity and maxVelocity are two separately created properties over the same
     * 'maxVelocity' attribute, and the two explosion radius names below work the same way;
     * missileRange reads missileVelocity.
     */
    val maxVelocity by optionalProp("maxVelocity")
    /** The missile's flight time, in milliseconds. */
    val missileFlightTime by optionalProp("explosionDelay")
    val missileExplosionRadius by optionalProp("aoeCloudSize")
    val explosionRadius by optionalProp("aoeCloudSize")
    val missileExplosionVelocity by optionalProp("aoeVelocity")
    val warpDisruptionRange by optionalProp("warpScrambleRange")
    val stasisWebificationRange by optionalProp("stasisWebRange")
    val baseScanRange by optionalProp("baseScanRange")
    /**
     * Uses prop rather than optionalProp, so it exists even for charges without a base sensor
     * strength.
     */
    val baseScanSensorStrength by prop("baseSensorStrength")

    /** The missile's range; null for charges that are not missiles. */
    val missileRange: MissileRange?
        get() {
            // Both velocity and flight time are required, so charges that are not missiles return
            // null here.
            val velocity = missileVelocity?.doubleValue ?: return null
            val flightTime = missileFlightTime?.doubleValue ?: return null
            // Flight time goes from milliseconds to seconds, so 4000 ms becomes 4.0. The hull's
            // mass and agility are passed as well, so the range depends on the ship as well as the
            // charge.
            return missileRange(velocity, flightTime / 1000, fit.ship.mass.doubleValue, fit.ship.inertiaModifier.doubleValue)
        }
}

/**
 * A stack of identical drones. Its size multiplies every rate and damage figure, and its active
 * flag decides whether ACTIVE and OVERLOAD specs apply.
 */
class DroneGroup internal constructor(
    engine: FittingEngine,
    fit: Fit,
    type: DroneType,
    size: Int,
) : FitEveItem<DroneType>(engine, fit, type), ModuleOrDrone<DroneType> {
    internal val sizeState = mutableStateOf(size)
    val size: Int
        get() = sizeState.value

    internal val activeState = mutableStateOf(false)
    val active: Boolean
        get() = activeState.value

    /**
     * Drones have no online step: passive specs always apply, and both active kinds follow the
     * active flag.
     */
    override fun isActive(activation: Activation): Boolean = when (activation) {
        Activation.ALWAYS, Activation.ONLINE -> true
        Activation.ACTIVE, Activation.OVERLOAD -> active
    }

    /** Whether the group may be made active: the active drones must fit the bandwidth and the limit. */
    fun canMakeActive(): Boolean {
        // An already active group always passes, so the check only guards turning a group on.
        if (active) return true
        // Filtered by identity, so this group is left out even if another group equals it; its own
        // use is added separately below.
        val others = fit.drones.all.filter { it.active && it !== this }
        val bandwidth = fit.ship.droneBandwidth.doubleValue
        // Bandwidth is charged per drone, as use times size. Example: two active groups of 2
        // drones at 10 each use 40, and this group of 3 at 5 adds 15, for 55 against the ship's
        // bandwidth.
        val used = others.sumOf { it.bandwidthUse.doubleValue * it.size } + bandwidthUse.doubleValue * size
        val count = others.sumOf { it.size } + size
        // The limit is the ship's maxActiveDrones value truncated to an Int. The constant 5
        // applies only when the data has no such attribute.
        val limit = attr("maxActiveDrones")?.let { fit.ship.doubleProperty(it).doubleValue.toInt() } ?: MAX_ACTIVE_DRONES
        // Both limits are inclusive, so filling the bandwidth exactly or reaching the count limit
        // still allows activation.
        return used <= bandwidth && count <= limit
    }

    internal val bandwidthUse by prop("droneBandwidthUsed")

    val optimalRange by optionalProp("maxRange")
    val falloffRange by optionalProp("falloff")
    val trackingSpeed by optionalProp("trackingSpeed")
    val mwdSpeed by optionalProp("maxVelocity")
    val signatureRadiusBonus by optionalProp("signatureRadiusBonus")
    val speedFactorBonus by optionalProp("speedFactor")
    val targetingRangeBonus by optionalProp("maxTargetRangeBonus")
    val scanResolutionBonus by optionalProp("scanResolutionBonus")
    val optimalRangeBonus by optionalProp("maxRangeBonus")
    val falloffBonus by optionalProp("falloffBonus")
    val trackingSpeedBonus by optionalProp("trackingSpeedBonus")
    val signatureRadiusMultiplier by optionalProp("signatureRadiusMultiplier")
    val speedFactorMultiplier by optionalProp("speedFactorMultiplier")
    val targetingRangeMultiplier by optionalProp("maxTargetRangeMultiplier")
    val scanResolutionMultiplier by optionalProp("scanResolutionMultiplier")
    val optimalRangeMultiplier by optionalProp("maxRangeMultiplier")
    val falloffMultiplier by optionalProp("falloffMultiplier")
    val trackingSpeedMultiplier by optionalProp("trackingSpeedMultiplier")
    val energyNeutralized by optionalProp("energyNeutralizerAmount")
    /**
     * perSecond and miningInfo treat this as milliseconds; if it is null, their rates are null
     * too.
     */
    val activationDuration by optionalProp("duration")
    /**
     * Uses prop, so the property always exists; volleyPattern multiplies by it unconditionally.
     */
    val damageMultiplier by prop("damageMultiplier")

    /**
     * These raw per-cycle amounts stay private and are exposed only as per-second rates through
     * perSecond.
     */
    private val shieldBoost by optionalProp("shieldBonus")
    private val armorRepair by optionalProp("armorDamageAmount")
    private val structureRepair by optionalProp("structureDamageAmount")

    /** The group's ECM strength against each sensor type (null when it has no ECM). */
    val ecmStrength: ValueByEnum<SensorType, AttributeProperty<Double>?> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // One entry per sensor type, with LADAR reading 'scanLadarStrengthBonus'. An entry is null
        // when the drone type has no value for it, so a drone without ECM gives all nulls.
        valueByEnum { sensorType: SensorType ->
            attr("scan${sensorType.attributeSuffix}StrengthBonus")?.takeIf { type.attributeValues.has(it) }?.let { doubleProperty(it) }
        }
    }

    /**
     * Scales one drone's per-cycle amount to the whole group per second: amount × size × 1000 /
     * duration. Example: 20 per cycle, 3 drones and 5000 ms give 12 per second. Returns null if
     * the amount is missing or the duration is missing or not positive.
     */
    private fun perSecond(amount: AttributeProperty<Double>?): Double? {
        val value = amount?.doubleValue ?: return null
        val duration = activationDuration?.doubleValue?.takeIf { it > 0 } ?: return null
        return value * size * 1000 / duration
    }

    /** Energy neutralized per second by the whole group. */
    val energyNeutralizedPerSecond: Double?
        get() = perSecond(energyNeutralized)

    val shieldHpBoostedPerSecond: Double?
        get() = perSecond(shieldBoost)

    val armorHpRepairedPerSecond: Double?
        get() = perSecond(armorRepair)

    val structureHpRepairedPerSecond: Double?
        get() = perSecond(structureRepair)

    override fun getOptimalRange(effectType: ModuleOrDroneType.EffectType) = optimalRange
    override fun getFalloffRange(effectType: ModuleOrDroneType.EffectType) = falloffRange
    override fun getTrackingSpeed(effectType: ModuleOrDroneType.EffectType) = trackingSpeed

    /** The damage of one volley of the whole group, by damage type; null for drones that deal none. */
    val volleyPattern: DamagePattern?
        get() {
            val damage = engine.data.damageOf(type)
            // If every damage type is zero, the drone deals no damage and null is returned rather
            // than an all-zero pattern.
            if (damage.values.all { it == 0.0 }) return null
            // One factor scales every damage type. Example: 10 thermal and 8 kinetic with
            // multiplier 1.5 and 4 drones give 60 thermal and 48 kinetic.
            val factor = damageMultiplier.doubleValue * size
            // The array follows DamageType.entries order. getValue throws NoSuchElementException
            // if the data's map lacks any damage type.
            return DamagePattern(DamageType.entries.map { damage.getValue(it) * factor }.toDoubleArray())
        }

    /**
     * The volley pattern's total; null exactly when volleyPattern is null.
     */
    val volleyDamage: Double?
        get() = volleyPattern?.totalDamage

    /** The group's damage per second; null for drones that deal none. */
    val dps: Double?
        get() = damagePerSecondByType().values.sum().takeIf { volleyPattern != null }

    private val miningAmount by optionalProp("miningAmount")
    private val miningWasteChance by optionalProp("miningWasteProbability")
    private val miningWasteMultiplier by optionalProp("miningWastedVolumeMultiplier")

    /** How much the group mines and wastes per hour; null for drones that don't mine. */
    val miningInfo: MiningInfo?
        get() {
            // No mining amount, or no positive duration, marks a drone that doesn't mine, and null
            // is returned.
            val amount = miningAmount?.doubleValue ?: return null
            val duration = activationDuration?.doubleValue?.takeIf { it > 0 } ?: return null
            // Per-cycle amount × size × 3,600,000 ms per hour / duration. Example: 100 per cycle,
            // 2 drones and 60,000 ms give 12,000 per hour.
            val minedPerHour = amount * size * 3_600_000 / duration
            val chance = miningWasteChance?.doubleValue
            val multiplier = miningWasteMultiplier?.doubleValue
            // Waste is mined volume × chance as a percentage × volume multiplier: 12,000 × 5 / 100
            // × 2 = 1,200. If either attribute is missing, the residue is null but the mined
            // amount is still returned.
            val residue = if (chance != null && multiplier != null) minedPerHour * chance / 100 * multiplier else null
            return MiningInfo(minedPerHour, residue)
        }

    companion object {
        /** The most drones that can be active at once, when the data has no limit of its own. */
        const val MAX_ACTIVE_DRONES = 5
    }
}

class Implant internal constructor(
    engine: FittingEngine,
    fit: Fit,
    type: ImplantType,
) : FitEveItem<ImplantType>(engine, fit, type), FitItemWithEnabledState {
    override val enabledState = mutableStateOf(true)

    /**
     * Activation kinds are ignored, so every spec of an enabled implant applies and none of a
     * disabled one.
     */
    override fun isActive(activation: Activation) = enabled

    /** Why the implant can't be fitted, or null if it can. */
    val illegalFittingReason: String?
        get() = engine.data.illegalImplantReason(fit, type)
}

class Booster internal constructor(
    engine: FittingEngine,
    fit: Fit,
    type: BoosterType,
) : FitEveItem<BoosterType>(engine, fit, type), FitItemWithEnabledState {
    override val enabledState = mutableStateOf(true)

    /**
     * Asked of the game data on every read; it is not stored on the booster.
     */
    internal val slotIndex: Int
        get() = engine.data.boosterSlotOf(type)

    /**
     * Side effects default to off: a missing key counts as inactive, and only an entry of true
     * turns one on. activeSpecs consults this map through isSideEffectOn.
     */
    internal val activeSideEffects = mutableStateMapOf<BoosterType.SideEffect, Boolean>()

    fun isSideEffectActive(sideEffect: BoosterType.SideEffect): Boolean = activeSideEffects[sideEffect] == true

    /**
     * As with implants, any activation applies while the booster is enabled; side-effect specs
     * also need their own side effect on.
     */
    override fun isActive(activation: Activation) = enabled

    override fun isSideEffectOn(sideEffect: BoosterType.SideEffect) = isSideEffectActive(sideEffect)

    /** How long the booster lasts, in milliseconds. */
    val duration by optionalProp("boosterDuration")

    /** The chance of each side effect, as a fraction. */
    val sideEffectChance by optionalProp("boosterEffectChance1")
}

class Subsystem internal constructor(
    engine: FittingEngine,
    fit: Fit,
    type: SubsystemType,
) : FitEveItem<SubsystemType>(engine, fit, type) {
    /** Why the subsystem can't be fitted, or null if it can. */
    val illegalFittingReason: String?
        get() = if (type.shipId != fit.ship.type.itemId) "${type.name} can't be fitted to a ${fit.ship.type.name}" else null

    /**
     * Subsystems never add rig slots; the other three counts come from the subsystem type.
     */
    internal fun slotsAdded(slotType: ModuleSlotType): Int = when (slotType) {
        ModuleSlotType.HIGH -> type.highSlotsAdded
        ModuleSlotType.MEDIUM -> type.medSlotsAdded
        ModuleSlotType.LOW -> type.lowSlotsAdded
        ModuleSlotType.RIG -> 0
    }

    /** The property of the named attribute; subsystem bonuses are read by name. */
    fun property(attributeName: String): AttributeProperty<Double> = doubleProperty(attr(attributeName))
}

class TacticalMode internal constructor(
    engine: FittingEngine,
    fit: Fit,
    type: TacticalModeType,
) : FitEveItem<TacticalModeType>(engine, fit, type) {
    /**
     * Just delegates to prop, so a mode value the data lacks still yields a property.
     */
    private fun modeProp(name: String) = prop(name)

    val ewarResistanceBonusDiv by modeProp("modeEwarResistancePostDiv")
    val shieldRechargeBonusDiv by modeProp("modeShieldRechargePostDiv")
    val remoteRepairAmountDiv by modeProp("modeRemoteRepairAmountPostDiv")
    val remoteRepairCapacitorCostDiv by modeProp("modeRemoteRepairCapacitorCostPostDiv")
    val armorRepairerDurationBonusDiv by modeProp("modeArmorRepDurationPostDiv")
    val agilityBonusDiv by modeProp("modeAgilityPostDiv")
    val microwarpdriveSignaturePenaltyBonusDiv by modeProp("modeMWDSigPenaltyPostDiv")
    val microwarpdriveCapacitorBonusDiv by modeProp("modeMWDCapPostDiv")
    val signatureRadiusBonusDiv by modeProp("modeSignatureRadiusPostDiv")
    val damageBonusDiv by modeProp("modeDamageBonusPostDiv")
    val maxRangeBonusDiv by modeProp("modeMaxRangePostDiv")
    val trackingBonusDiv by modeProp("modeTrackingPostDiv")
    val targetingRangeBonusDiv by modeProp("modeMaxTargetRangePostDiv")
    val velocityBonusDiv by modeProp("modeVelocityPostDiv")
    val anhingaMissileVelocityBonus by modeProp("modeMissileVelocityBonus")
    val anhingaMissileVelocityReduction by modeProp("modeMissileVelocityReduction")
    val anhingaMissileFlightTimeBonus by modeProp("modeMissileFlightTimeBonus")
    val anhingaMissileRoFBonus by modeProp("modeMissileRoFBonus")
    val anhingaShipInertiaBonus by modeProp("modeInertiaBonus")
    val anhingaMjdReactivationDelayBonus by modeProp("modeMjdReactivationDelayBonus")
    val skuaLightMissileVelocityBonus by modeProp("modeLightMissileVelocityBonus")
    val skuaRocketVelocityBonus by modeProp("modeRocketVelocityBonus")

    /** The property of the named attribute, for bonuses read by name. */
    fun property(attributeName: String): AttributeProperty<Double> = doubleProperty(attr(attributeName))
}

class Environment internal constructor(
    engine: FittingEngine,
    fit: Fit,
    type: EnvironmentType,
) : FitEveItem<EnvironmentType>(engine, fit, type), FitItemWithEnabledState {
    override val enabledState = mutableStateOf(true)

    /**
     * Activation kinds are ignored, as for implants and boosters: an enabled environment applies
     * all its specs.
     */
    override fun isActive(activation: Activation) = enabled

    /**
     * Read from the type's fixed values, not a computed property, so fit modifiers cannot change
     * it. A missing attribute or value counts as 0, which allows cloaking.
     */
    val isCloakingDisallowed: Boolean
        get() = (attr("disallowCloaking")?.let { type.attributeValueAsDoubleOrNull(it) } ?: 0.0) != 0.0

    /**
     * One nullable property per damage type, with THERMAL reading 'shieldThermalResistanceBonus';
     * the armor map below is built the same way.
     */
    val shieldResistanceBonus: ValueByEnum<DamageType, AttributeProperty<Double?>> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        valueByEnum { damageType: DamageType -> nullableDoubleProperty(attr("shield${damageType.attributeName.replaceFirstChar { it.uppercase() }}ResistanceBonus")) }
    }
    val armorResistanceBonus: ValueByEnum<DamageType, AttributeProperty<Double?>> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        valueByEnum { damageType: DamageType -> nullableDoubleProperty(attr("armor${damageType.attributeName.replaceFirstChar { it.uppercase() }}ResistanceBonus")) }
    }

    /**
     * Through nullableProp the property always exists but its value can be null, unlike
     * optionalProp, where the property itself is null.
     */
    val shieldHpMultiplier by nullableProp("shieldCapacityMultiplier")
    val armorHpMultiplier by nullableProp("armorHPMultiplier")
    val capacitorRechargeTimeMultiplier by nullableProp("rechargeRateMultiplier")
    val signatureRadiusMultiplier by nullableProp("signatureRadiusMultiplier")
    val neutAmountMultiplier by nullableProp("energyWarfareStrengthMultiplier")
    val missileVelocityMultiplier by nullableProp("missileVelocityMultiplier")
    val explosionVelocityMultiplier by nullableProp("aoeVelocityMultiplier")
    val maxVelocityMultiplier by nullableProp("maxVelocityMultiplier")
    val stasisWebStrengthMultiplier by nullableProp("stasisWebStrengthMultiplier")
    val agilityMultiplier by nullableProp("agilityMultiplier")
    val maxTargetingRangeMultiplier by nullableProp("maxTargetRangeMultiplier")
    val localArmorRepairAmountMultiplier by nullableProp("armorDamageAmountMultiplier")
    val remoteArmorRepairAmountMultiplier by nullableProp("armorDamageAmountMultiplierRemote")
    val localShieldBoostAmountMultiplier by nullableProp("shieldBonusMultiplier")
    val remoteShieldBoostAmountMultiplier by nullableProp("shieldBonusMultiplierRemote")
    val capacitorCapacityMultiplier by nullableProp("capacitorCapacityMultiplierSystem")
    val capTransferredMultiplier by nullableProp("energyTransferAmountBonus")
    val weaponDamageMultiplier by nullableProp("damageMultiplierMultiplier")
    val missileAndVortonProjectorExplosionRadiusMultiplier by nullableProp("aoeCloudSizeMultiplier")
    val trackingSpeedMultiplier by nullableProp("trackingSpeedMultiplier")
    val targetPainterEffectivenessMultiplier by nullableProp("signatureRadiusBonusMultiplier")
    val heatDamageMultiplier by nullableProp("heatDamageMultiplier")
    val overloadBonusMultiplier by nullableProp("overloadBonusMultiplier")
    val smartbombRangeMultiplier by nullableProp("empFieldRangeMultiplier")
    val smartbombDamageMultiplier by nullableProp("smartbombDamageMultiplier")
    val bombEffectivenessMultiplier by nullableProp("bombEffectivenessMultiplier")
    val virusCoherenceBonus by nullableProp("virusCoherenceBonus")
    val scanProbeStrengthMultiplier by nullableProp("scanProbeStrengthMultiplier")
    val missileAndFighterExplosionRadiusMultiplier by nullableProp("fighterMissileAoeCloudSizeMultiplier")
    val scanResolutionBonus by nullableProp("scanResolutionBonus")
    val miningLaserDurationMultiplier by nullableProp("miningDurationMultiplier")
    val warpSpeedBonus by nullableProp("warpSpeedBonus")
    val localShieldBoosterDurationBonus by nullableProp("shieldBoosterDurationBonus")
    val localArmorRepairerDurationBonus by nullableProp("armorRepairDurationBonus")
    val turretOptimalRangeBonus by nullableProp("maxRangeBonus")
    val turretFalloffBonus by nullableProp("falloffBonus")
    val maxVelocityBonus by nullableProp("maxVelocityBonus")
    val capacitorRechargeTimeBonus by nullableProp("rechargeRateBonus")
    val armorHpBonus by nullableProp("armorHpBonus")
    val shieldHpBonus by nullableProp("shieldCapacityBonus")
    val smallWeaponsDamageMultiplier by nullableProp("smallWeaponDamageMultiplier")
    val abyssalElectricalStormPropertiesBonus by nullableProp("electricalStormBonus")
    val abyssalPlasmaFirestormPropertiesBonus by nullableProp("plasmaFirestormBonus")
    val abyssalGammaRayAfterglowPropertiesBonus by nullableProp("gammaRayAfterglowBonus")
    val abyssalExoticParticleStormPropertiesBonus by nullableProp("exoticParticleStormBonus")
    val abyssalDarkMatterFieldPropertiesPenalty by nullableProp("darkMatterFieldPenalty")
    val abyssalDarkMatterFieldPropertiesBonus by nullableProp("darkMatterFieldBonus")
}

class CargoItem internal constructor(
    engine: FittingEngine,
    fit: Fit,
    type: EveItemType,
    amount: Int,
) : FitEveItem<EveItemType>(engine, fit, type) {
    /**
     * The quantity lives in Compose state, like the drone group's size.
     */
    internal val amountState = mutableStateOf(amount)
    val amount: Int
        get() = amountState.value

    // Items in the cargo hold have no effect on the fit
    internal override fun activeSpecs(): List<ModifierSpec> = emptyList()
}

/**
 * The command burst buffs on a fit. Its properties are the buff values from the fit's own active
 * bursts and from the command effects of other fits; it applies them to the fit.
 */
class WarfareBuffs internal constructor(engine: FittingEngine, fit: Fit, shipType: ShipType) :
    FitEveItem<ShipType>(engine, fit, shipType) {
    // The buffs have no values of their own; only the bursts' modifiers give them values
    override fun baseValue(attribute: Attribute<*>): Double? = null

    /**
     * Although built from the ship type, this item applies none of that type's specs; values reach
     * it only through buffs.
     */
    internal override fun activeSpecs(): List<ModifierSpec> = emptyList()

    /** The property of the named buff attribute. */
    fun property(attributeName: String): AttributeProperty<Double> = doubleProperty(attr(attributeName))

    /**
     * Caches one property per buff id. buffValue guards it with its own monitor, because a plain
     * HashMap is not thread-safe.
     */
    private val buffValues = HashMap<Int, AttributeProperty<Double>>()

    /** The value of the buff with the given id: that of the strongest burst applying it; 0 when none does. */
    fun buffValue(buffId: Int): AttributeProperty<Double> = synchronized(buffValues) {
        // Created once per buff id and then reused. The pin lambda asks the fit for the buff's
        // value each time it runs, so the property object stays the same while its value follows
        // the fit.
        buffValues.getOrPut(buffId) { property<Double>(null) { it }.also { it.pin = { fit.buffValue(buffId) } } }
    }
}

/** A skill of the fit's pilot, at the level the fit's skill set gives it. */
internal class Skill(engine: FittingEngine, fit: Fit, type: SkillType) : FitEveItem<SkillType>(engine, fit, type)

/**
 * Reads the value stored on the item type itself, so no fit modifier affects the result.
 */
private fun EveItemType.attributeValueAsDoubleOrNull(attribute: Attribute<*>): Double? = attributeValues.getDoubleValueOrNull(attribute)
