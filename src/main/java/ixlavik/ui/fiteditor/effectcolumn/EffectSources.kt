/*
 * Turns the applied effects of a module, drone group or other item into the text of effect-column
 * cells and their tooltip rows. An AffectingItemInfo bundles the item, the fit shown and the
 * item's applied effects keyed by affected property. A DisplayedEffectSource maps such info to a
 * Value, a Missing reason, or null for no row. AppliedEffectSource first picks one target property
 * from the keys of the applied effects, then formats the combined magnitude of the effects on it.
 * CommonEffectSources builds the shared sources, each pairing a rule that picks the property from
 * the ship, a module, a loaded charge or a drone group with a formatter for its unit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.DamageType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.asCapacitorEnergy
import eve.data.asDistance
import eve.data.asHitPoints
import eve.data.asIntNumber
import eve.data.asSensorStrength
import eve.data.asSpeed
import eve.data.millisAsTimeSec
import eve.data.typeid.isEnergyWeapon
import eve.data.typeid.isRemoteSensorDampener
import eve.data.typeid.isSalvager
import eve.data.typeid.isStasisWebifier
import eve.data.typeid.isWarpScrambler
import eve.data.types.ModuleType
import eve.data.utils.valueByEnum
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.FitEveItem
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.attributeName

/**
 * The text of one effect row: a value, or the reason there is none (shown dimmed as "N/A").
 */
sealed interface ValueOrMissing {
    /**
     * For a Value this is the formatted number; for a Missing it is the reason shown in place of a
     * value.
     */
    val text: String
}

data class Value(override val text: String) : ValueOrMissing

data class Missing(override val text: String) : ValueOrMissing

/**
 * The item whose effects a cell describes, the fit being displayed, and the item's applied effects
 * grouped by the property they affect.
 */
abstract class AffectingItemInfo<out T : EveItem<*>> {
    abstract val fit: Fit
    abstract val item: T
    /**
     * Keys are the affected properties; AppliedEffectSource matches its picked property against
     * these keys.
     */
    abstract val appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>
}

/**
 * A module affecting [fit]: its own fit, or another fit through [contextEffect].
 */
class ModuleInfo(
    override val fit: Fit,
    val module: Module,
    contextEffect: RemoteEffect? = null,
) : AffectingItemInfo<Module>() {
    override val item get() = module
    /**
     * Computed once, when the object is built, so effects that change later are not seen until a
     * new ModuleInfo is made.
     */
    override val appliedEffects = module.appliedEffectsByTargetProperty(contextEffect)
}

/**
 * A drone group affecting [fit]: its own fit, or another fit through [contextEffect].
 */
class DroneGroupInfo(
    override val fit: Fit,
    val droneGroup: DroneGroup,
    contextEffect: RemoteEffect? = null,
) : AffectingItemInfo<DroneGroup>() {
    override val item get() = droneGroup
    /**
     * Like ModuleInfo, evaluated once at construction from the drone group and the optional
     * context effect.
     */
    override val appliedEffects = droneGroup.appliedEffectsByTargetProperty(contextEffect)
}

/**
 * An item affecting its own fit.
 */
class SelfFitAffectingItemInfo<T>(override val item: T) : AffectingItemInfo<T>() where T : EveItem<*>, T : FitItem {
    override val fit get() = item.fit
    /**
     * No context effect is passed, so these are the item's effects on its own fit, computed once
     * at construction.
     */
    override val appliedEffects = item.appliedEffectsByTargetProperty()
}

/**
 * An item affecting its own fit whose effects are shown only from its own properties; [name] (of
 * the kind of item) is for the error when applied effects are asked for.
 */
class NoAppliedEffectsSelfFitAffectingItemInfo<T>(
    private val name: String,
    override val item: T
) : AffectingItemInfo<T>() where T : EveItem<*>, T : FitItem {
    override val fit get() = item.fit
    /**
     * Every read throws IllegalStateException through error(), so this info must only go to
     * sources that never read appliedEffects; a GenericDisplayedEffectSource always reads it.
     */
    override val appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>
        get() = error("$name don't provide applied effects")
}

/**
 * A row of an effect cell's tooltip (or the cell itself): the [description] and the text of the
 * value for the given item, or null when there is nothing to show.
 */
abstract class DisplayedEffectSource<in T>(val description: String) {
    /**
     * isCellDisplay is true when the text goes into the cell itself rather than a tooltip row, so
     * a source may format the two differently.
     */
    abstract fun valueOrMissingText(fit: Fit, affectingItemInfo: T, isCellDisplay: Boolean): ValueOrMissing?
}

/**
 * A source whose text depends only on the applied effects of the item.
 */
abstract class GenericDisplayedEffectSource(description: String) : DisplayedEffectSource<AffectingItemInfo<*>>(description) {
    /**
     * Subclasses get only the fit and the effects map; the overload below unwraps the info, which
     * is why NoAppliedEffectsSelfFitAffectingItemInfo cannot be used with them.
     */
    abstract fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCellDisplay: Boolean
    ): ValueOrMissing?

    override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo<*>, isCellDisplay: Boolean) =
        valueOrMissingText(fit, affectingItemInfo.appliedEffects, isCellDisplay)
}

/**
 * Shows the cumulative magnitude of the effects on the property picked by [property] among the
 * affected ones. When no property is picked, shows [missingText] (if any) as missing.
 * [absoluteValue] formats an absolute magnitude: (value, withSign, isCellDisplay).
 */
class AppliedEffectSource(
    description: String,
    private val property: (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
    private val missingText: String? = null,
    private val invertMagnitude: Boolean = false,
    private val absoluteValue: (Double, Boolean, Boolean) -> String,
) : GenericDisplayedEffectSource(description) {
    override fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCellDisplay: Boolean
    ): ValueOrMissing? {
        // When no property is picked, the result is Missing(missingText), or null if there is no
        // missing text; for example turretDamage("small hybrid weapon") on a fit without such
        // turrets gives Missing("No small hybrid weapons fitted").
        val targetProperty = property(fit, appliedEffects.keys) ?: return missingText?.let { Missing(it) }
        // A property can be picked but not be a key, because some pickers ignore the affected set;
        // such a row is then left out.
        val effects = appliedEffects[targetProperty] ?: return null
        return effectMagnitudeAsText(effects, invertMagnitude, isCellDisplay, absoluteValue).valueOr(null)
    }

    /**
     * The factory's formatter ignores the isCellDisplay flag, so the cell and the tooltip show the
     * same text.
     */
    companion object {
        /** A source of a property that may be absent from the fit; [missingText] says so. */
        fun fromOptionalProperty(
            property: (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
            description: String,
            valueToText: (Double, Boolean) -> String,
            missingText: String,
        ) = AppliedEffectSource(description, property, missingText) { value, withSign, _ -> valueToText(value, withSign) }
    }
}

/**
 * Effect sources shared by the effect cells of several kinds of items.
 */
object CommonEffectSources {
    /**
     * The "+" is added only for a positive value with withSign set; zero gets no sign, and 1500.0
     * with a sign becomes "+" followed by millisAsTimeSec of 1500.
     */
    private fun signedMillis(value: Double, withSign: Boolean) =
        (if (withSign && value > 0) "+" else "") + value.millisAsTimeSec()

    /**
     * The game data comes from the fit's engine, so the module filters test types against the data
     * the fit was computed with.
     */
    private val Fit.eveData: EveData
        get() = engine.eveData

    /** The property of the named attribute of the item. */
    private fun FitEveItem<*>.attributeProperty(name: String): AttributeProperty<*>? =
        attr(name)?.let { anyProperty(it) }

    /** Whether the module type has a value of the named attribute. */
    private fun EveData.hasAttribute(type: ModuleType, name: String) =
        attributes[name]?.let { type.attributeValues.has(it) } == true

    /** The property picked from the first module of [fit] (passing [moduleFilter]) that is affected. */
    fun anyAffectedModuleProperty(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
        moduleFilter: EveData.(ModuleType) -> Boolean,
        property: (Module) -> AttributeProperty<*>?
    ): AttributeProperty<*>? = fit.modules.all.firstNotNullOfOrNull { module ->
        if (!fit.eveData.moduleFilter(module.type)) null
        else property(module)?.takeIf { it in affectedProperties }
    }

    /**
     * Both overloads scan fit.modules.all in order and return the property of the first module
     * that passes the filter and whose property is in the affected set; this overload's filter
     * accepts every module. With no match the result is null, which leads to Missing or no row.
     */
    fun anyAffectedModuleProperty(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
        property: (Module) -> AttributeProperty<*>?
    ): AttributeProperty<*>? = anyAffectedModuleProperty(fit, affectedProperties, { true }, property)

    /** The property picked from the first charge loaded in [fit] that is affected. */
    fun anyAffectedChargeProperty(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
        property: (Charge) -> AttributeProperty<*>?
    ): AttributeProperty<*>? = fit.modules.all.firstNotNullOfOrNull { module ->
        module.loadedCharge?.let(property)?.takeIf { it in affectedProperties }
    }

    /**
     * Drone groups are scanned in fit order; the first group whose picked property is affected
     * wins.
     */
    private fun anyAffectedDroneProperty(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
        property: (DroneGroup) -> AttributeProperty<*>?
    ): AttributeProperty<*>? = fit.drones.all.firstNotNullOfOrNull { drone ->
        property(drone)?.takeIf { it in affectedProperties }
    }

    /**
     * The picker ignores the affected set and always takes the ship's attribute, so an unaffected
     * ship attribute yields no row at the map lookup; no missing text is given, so it never yields
     * Missing.
     */
    private fun shipSource(
        description: String,
        attributeName: String,
        invertMagnitude: Boolean = false,
        absoluteValue: (Double, Boolean, Boolean) -> String,
    ) = AppliedEffectSource(
        description,
        property = { fit, _ -> fit.ship.attributeProperty(attributeName) },
        invertMagnitude = invertMagnitude,
        absoluteValue = absoluteValue
    )

    /**
     * The filter matters where many module kinds share an attribute: the shield booster, armor
     * repairer, nosferatu and salvager duration sources all read "duration" and differ only in
     * which modules pass.
     */
    private fun moduleSource(
        description: String,
        attributeName: String,
        moduleFilter: EveData.(ModuleType) -> Boolean = { true },
        absoluteValue: (Double, Boolean, Boolean) -> String,
    ) = AppliedEffectSource(
        description,
        property = { fit, affected ->
            anyAffectedModuleProperty(fit, affected, moduleFilter) { it.attributeProperty(attributeName) }
        },
        absoluteValue = absoluteValue
    )

    /**
     * The picker scans the charges loaded in the fit's modules in order, taking the named
     * attribute of the first one that is affected.
     */
    private fun chargeSource(
        description: String,
        attributeName: String,
        absoluteValue: (Double, Boolean, Boolean) -> String,
    ) = AppliedEffectSource(
        description,
        property = { fit, affected -> anyAffectedChargeProperty(fit, affected) { it.attributeProperty(attributeName) } },
        absoluteValue = absoluteValue
    )

    /**
     * The picker takes the named attribute of the first drone group in the fit whose attribute is
     * affected.
     */
    private fun droneSource(
        description: String,
        attributeName: String,
        absoluteValue: (Double, Boolean, Boolean) -> String,
    ) = AppliedEffectSource(
        description,
        property = { fit, affected -> anyAffectedDroneProperty(fit, affected) { it.attributeProperty(attributeName) } },
        absoluteValue = absoluteValue
    )

    /**
     * Every formatter takes (value, withSign, isCellDisplay); only hitPoints reads the third
     * argument.
     */
    private val distance = { value: Double, withSign: Boolean, _: Boolean -> value.asDistance(withSign = withSign) }
    private val speed = { value: Double, withSign: Boolean, _: Boolean -> value.asSpeed(withSign = withSign) }
    private val duration = { value: Double, withSign: Boolean, _: Boolean -> signedMillis(value, withSign) }
    /**
     * The negated cell flag is passed to asHitPoints, so the hit points in a cell and in a tooltip
     * row are formatted differently.
     */
    private val hitPoints = { value: Double, withSign: Boolean, cell: Boolean -> asHitPoints(value, false, !cell, withSign) }
    private val number = { value: Double, withSign: Boolean, _: Boolean -> asIntNumber(value, withSign) }
    private val capacitorEnergy = { value: Double, withSign: Boolean, _: Boolean -> value.asCapacitorEnergy(withSign) }
    /**
     * The "+" is added here, as in signedMillis, only for positive values when a sign is asked
     * for.
     */
    private val sensorStrength = { value: Double, withSign: Boolean, _: Boolean ->
        (if (withSign && value > 0) "+" else "") + value.asSensorStrength()
    }

    /**
     * Module kinds are told apart by which attribute values their type has; a type with a value of
     * "shieldBonus" counts here, whatever its group.
     */
    private fun EveData.isShieldBooster(type: ModuleType) = hasAttribute(type, "shieldBonus")
    private fun EveData.isArmorRepairer(type: ModuleType) = hasAttribute(type, "armorDamageAmount")
    private fun EveData.isNosferatu(type: ModuleType) = hasAttribute(type, "powerTransferAmount")
    private fun EveData.isTurret(type: ModuleType) = hasAttribute(type, "trackingSpeed")

    // Ship
    val ARMOR_HP = shipSource("armor hitpoints", "armorHP", absoluteValue = hitPoints)
    val SHIELD_HP = shipSource("shield hitpoints", "shieldCapacity", absoluteValue = hitPoints)
    /**
     * Builds one source per DamageType, each reading the armor resonance of that type; the picker
     * ignores the affected set, and the magnitude is inverted.
     */
    val ARMOR_RESISTANCES = valueByEnum<DamageType, AppliedEffectSource> { damageType ->
        AppliedEffectSource(
            "armor ${damageType.displayNameLowercase} resistance",
            property = { fit, _ -> fit.defenses.armor.resonances[damageType] },
            invertMagnitude = true,
            absoluteValue = number
        )
    }
    /**
     * A single row stands for every damage type: it picks the first structure resonance, in map
     * order, that is affected.
     */
    val MULTIPLE_STRUCTURE_RESISTANCES = AppliedEffectSource(
        "structure resistances",
        property = { fit, affected -> fit.defenses.structure.resonances.values.firstOrNull { it in affected } },
        invertMagnitude = true,
        absoluteValue = number
    )
    val CAPACITOR_CAPACITY = shipSource("capacitor capacity", "capacitorCapacity", absoluteValue = capacitorEnergy)
    val CAPACITOR_RECHARGE_TIME = shipSource("capacitor recharge time", "rechargeRate", absoluteValue = duration)
    val ENERGY_WARFARE_RESISTANCE = shipSource("energy neutralizer resistance", "energyWarfareResistance", invertMagnitude = true, absoluteValue = number)
    val WEAPON_DISRUPTION_RESISTANCE = shipSource("weapon disruption resistance", "weaponDisruptionResistance", invertMagnitude = true, absoluteValue = number)
    /**
     * A ship source without a sign, formatted as a plain number like the other unitless ship
     * values.
     */
    val INERTIA_MODIFIER = shipSource("inertia modifier", "agility", absoluteValue = number)
    val MAX_VELOCITY = shipSource("max. velocity", "maxVelocity", absoluteValue = speed)
    val SCAN_RESOLUTION = shipSource("scan resolution", "scanResolution", absoluteValue = number)
    val SIGNATURE_RADIUS = shipSource("signature radius", "signatureRadius", absoluteValue = distance)
    val WARP_SPEED = shipSource("warp speed", "warpSpeedMultiplier", absoluteValue = number)

    // Modules
    val AFTERBURNER_SPEED_FACTOR_BONUS = AppliedEffectSource(
        "propulsion module speed boost",
        property = { fit, affected -> anyAffectedModuleProperty(fit, affected) { it.speedFactor } },
        absoluteValue = number
    )
    val SHIELD_BOOST_AMOUNT = AppliedEffectSource(
        "shield boost amount",
        property = { fit, affected -> anyAffectedModuleProperty(fit, affected, ShieldBoostAmountProperty) },
        absoluteValue = hitPoints
    )
    val SHIELD_BOOSTER_DURATION = moduleSource("shield booster duration", "duration", { isShieldBooster(it) }, duration)
    val ARMOR_REPAIR_AMOUNT = moduleSource("armor repair amount", "armorDamageAmount", absoluteValue = hitPoints)
    val ARMOR_REPAIRER_DURATION = moduleSource("armor repairer duration", "duration", { isArmorRepairer(it) }, duration)
    val NOSFERATU_DURATION = moduleSource("energy nosferatu duration", "duration", { isNosferatu(it) }, duration)
    val SALVAGER_DURATION_BONUS = moduleSource("salvager duration", "duration", { isSalvager(it) }, duration)
    /**
     * A module type counts only if it has values of both speedFactor and signatureRadiusBonus, so
     * a module with just speedFactor does not pass.
     */
    val MICROWARPDRIVE_CAPACITOR_NEED = moduleSource(
        "microwarpdrive capacitor need", "capacitorNeed",
        { hasAttribute(it, "speedFactor") && hasAttribute(it, "signatureRadiusBonus") },
        capacitorEnergy
    )
    val DATA_ANALYSER_VIRUS_STRENGTH = moduleSource("virus strength", "virusStrength", absoluteValue = number)
    val DATA_ANALYZER_VIRUS_COHERENCE = moduleSource("virus coherence", "virusCoherence", absoluteValue = number)
    val HEAT_DAMAGE = moduleSource("heat damage", "heatDamage", absoluteValue = number)
    val MINING_AMOUNT = moduleSource("mining amount", "miningAmount", absoluteValue = number)
    /**
     * Only modules with a miningAmount value pass, so maxRange is not read from other ranged
     * modules.
     */
    val MINING_LASER_OPTIMAL_RANGE = moduleSource("mining laser optimal range", "maxRange", { hasAttribute(it, "miningAmount") }, distance)
    val REMOTE_SENSOR_DAMPENER_OPTIMAL_RANGE = moduleSource("remote sensor dampener optimal range", "maxRange", { isRemoteSensorDampener(it) }, distance)
    val REMOTE_SENSOR_DAMPENER_FALLOFF = moduleSource("remote sensor dampener falloff", "falloffEffectiveness", { isRemoteSensorDampener(it) }, distance)
    val STASIS_WEBIFIER_RANGE = moduleSource("stasis webifier range", "maxRange", { isStasisWebifier(it) }, distance)
    val WARP_SCRAMBLER_RANGE = moduleSource("warp scrambler range", "maxRange", { isWarpScrambler(it) }, distance)
    /**
     * Turrets are recognized by having a trackingSpeed value; the four turret sources share this
     * filter.
     */
    val TURRET_DAMAGE = moduleSource("turret damage", "damageMultiplier", { isTurret(it) }, number)
    val TURRET_OPTIMAL_RANGE = moduleSource("turret optimal range", "maxRange", { isTurret(it) }, distance)
    val TURRET_FALLOFF = moduleSource("turret falloff", "falloff", { isTurret(it) }, distance)
    val TURRET_TRACKING_SPEED = moduleSource("turret tracking speed", "trackingSpeed", { isTurret(it) }, number)
    val ENERGY_WEAPONS_DAMAGE = moduleSource("energy turret damage", "damageMultiplier", { isEnergyWeapon(it) }, number)
    val ENERGY_WEAPONS_TRACKING_SPEED = moduleSource("energy turret tracking speed", "trackingSpeed", { isEnergyWeapon(it) }, number)
    val SCAN_TIME_EFFECT = AppliedEffectSource(
        "scan time",
        property = { fit, affected -> anyAffectedModuleProperty(fit, affected, ScanTimeEffectProperty) },
        absoluteValue = duration
    )

    // Charges
    val MISSILE_VELOCITY = chargeSource("missile velocity", "maxVelocity", speed)
    /**
     * The charge sources pick the first loaded charge whose named attribute is affected; charges
     * of unaffected modules are skipped.
     */
    val MISSILE_FLIGHT_TIME = chargeSource("missile flight time", "explosionDelay", duration)
    val MISSILE_EXPLOSION_RADIUS = chargeSource("missile explosion radius", "aoeCloudSize", distance)
    val MISSILE_EXPLOSION_VELOCITY = chargeSource("missile explosion velocity", "aoeVelocity", speed)
    val SCAN_DEVIATION_EFFECT = chargeSource("scan deviation", "baseMaxScanDeviation", distance)
    val SCAN_PROBE_STRENGTH_BONUS = AppliedEffectSource(
        "scan probe strength",
        property = { fit, affected -> anyAffectedChargeProperty(fit, affected, ScanProbeStrengthBonusProperty) },
        absoluteValue = sensorStrength
    )
    val SCAN_SENSOR_STRENGTH_EFFECT = AppliedEffectSource(
        "scan probe sensor strength",
        property = { fit, affected -> anyAffectedChargeProperty(fit, affected, ScanSensorStrengthEffectProperty) },
        absoluteValue = sensorStrength
    )

    // Drones
    val DRONE_DAMAGE_MULTIPLIER = AppliedEffectSource(
        "drone damage",
        property = { fit, affected -> anyAffectedDroneProperty(fit, affected, SentryDamageProperty) },
        absoluteValue = number
    )
    /**
     * The drone sources have no missing text, so a fit without affected drones shows no row for
     * them.
     */
    val DRONE_DURABILITY = droneSource("drone hitpoints", "armorHP", hitPoints)
    val DRONE_OPTIMAL_RANGE = droneSource("drone optimal range", "maxRange", distance)
    val DRONE_FALLOFF_RANGE = droneSource("drone falloff", "falloff", distance)
    val DRONE_SPEED = droneSource("drone speed", "maxVelocity", speed)
    val DRONE_TRACKING_SPEED = droneSource("drone tracking speed", "trackingSpeed", number)

    /** The cpu need of an affected module. */
    fun cpuNeed(description: String, missingText: String) = AppliedEffectSource(
        description,
        property = { fit, affected -> anyAffectedModuleProperty(fit, affected, CpuNeedProperty) },
        missingText = missingText,
        absoluteValue = number
    )

    /** The capacitor need of an affected module passing [moduleFilter]. */
    fun filteredCapacitorNeed(
        description: String,
        missingText: String,
        moduleFilter: EveData.(ModuleType) -> Boolean
    ) = AppliedEffectSource(
        description,
        property = { fit, affected -> anyAffectedModuleProperty(fit, affected, moduleFilter, CapacitorNeedProperty) },
        missingText = missingText,
        absoluteValue = capacitorEnergy
    )

    /** The activation duration of an affected module passing [moduleFilter]. */
    fun filteredModuleDuration(
        description: String,
        missingText: String,
        moduleFilter: EveData.(ModuleType) -> Boolean
    ) = AppliedEffectSource(
        description,
        property = { fit, affected -> anyAffectedModuleProperty(fit, affected, moduleFilter, FilteredModuleDurationProperty) },
        missingText = missingText,
        absoluteValue = duration
    )

    /** Whether the type requires the skill of the given name (any type when there is no such skill). */
    private fun EveData.requiresSkillNamed(type: EveItemType, skillName: String) =
        skillTypes.firstOrNull { it.name.equals(skillName, ignoreCase = true) }?.let { type.isSkillRequired(it.itemId) } ?: true

    /** The damage of affected turrets, named by [weaponName] (e.g. "small hybrid weapon", of "Small Hybrid Turret"). */
    fun turretDamage(weaponName: String) = AppliedEffectSource(
        "$weaponName damage",
        property = { fit, affected ->
            val skillName = weaponName.replace("weapon", "turret")
            anyAffectedModuleProperty(fit, affected, { requiresSkillNamed(it, skillName) }) {
                // "weapon" in weaponName is replaced with "turret" to get the skill name, so
                // "small hybrid weapon" looks for a skill named "small hybrid turret", matched
                // ignoring case. If no skill has that name, requiresSkillNamed lets every module
                // through.
                it.attributeProperty("damageMultiplier")
            }
        },
        missingText = "No ${weaponName}s fitted",
        absoluteValue = number
    )

    /** The damage of affected missiles (of any damage type). */
    /** A "<missile> volley damage" description limits it to the charges of the "<missile>s" skill. */
    fun missileDamage(description: String, missingText: String) = AppliedEffectSource(
        description,
        property = { fit, affected ->
            val missile = description.removeSuffix(" volley damage")
            val skillName = if (missile.endsWith("o")) "${missile}es" else "${missile}s"
            DamageType.entries.firstNotNullOfOrNull { damageType ->
                anyAffectedChargeProperty(fit, affected) { charge ->
                    charge.takeIf { missile == description || fit.eveData.requiresSkillNamed(it.type, skillName) }
                        ?.attributeProperty(damageType.attributeName + "Damage")
                }
            }
        },
        missingText = missingText,
        absoluteValue = number
    )
}
