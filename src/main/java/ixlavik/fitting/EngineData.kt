package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.EveData
import eve.data.EveItemType
import eve.data.DamageType
import eve.data.Effect
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import ixlavik.fitting.items.DroneGroup

/** When an item's modifier applies. */
internal enum class Activation { ALWAYS, ONLINE, ACTIVE, OVERLOAD }

/** One modifier of an item type, as the engine applies it. */
internal class ModifierSpec(
    val activation: Activation,
    val modifier: AttributeModifier,
    /** When set, the modifier applies only while this booster side effect is active. */
    val sideEffect: BoosterType.SideEffect? = null,
) {
    /**
     * These read straight through to the modifier, so the spec holds no copy of them.
     */
    val domain get() = modifier.domain
    val filter get() = modifier.filter
    val modifiedAttribute: Attribute<*> get() = modifier.attribute
    val operation get() = modifier.operation
    val perLevelOfSkillId: Int? get() = modifier.perLevelOfSkill

    /** Whether the modifier's group or skill filter lets it apply to the type. */
    fun matches(type: EveItemType): Boolean = when (modifier.filter) {
        // These filters do not narrow the target type.
        AttributeModifier.Filter.ITEM, AttributeModifier.Filter.LOCATION -> true
        AttributeModifier.Filter.GROUP -> type.group.id == modifier.groupId
        // A skill filter without a skill id never matches.
        AttributeModifier.Filter.REQUIRED_SKILL, AttributeModifier.Filter.OWNER_REQUIRED_SKILL ->
            modifier.skillId?.let { type.isSkillRequired(it) } ?: false
    }
}

/** The engine's view of the game data: modifiers by type and the attributes it reads by name. */
internal class EngineData(val eveData: EveData) {
    /**
     * Specs are built once per type and then cached for the engine's life.
     */
    private val specsByType = HashMap<EveItemType, List<ModifierSpec>>()

    /**
     * Lookups may be concurrent. The lock also ensures each type's specs are built only once.
     */
    fun specsOf(type: EveItemType): List<ModifierSpec> = synchronized(specsByType) {
        specsByType.getOrPut(type) { buildSpecs(type) }
    }

    private fun buildSpecs(type: EveItemType): List<ModifierSpec> {
        // Only boosters have side effects. The modifiers of a side effect's effect apply only
        // while it is active.
        val sideEffectByEffect = (type as? BoosterType)?.sideEffects?.associateBy { it.effect }.orEmpty()
        return type.effects.flatMap { effect ->
            val activation = when (effect.condition) {
                Effect.Condition.ALWAYS -> Activation.ALWAYS
                Effect.Condition.ONLINE -> Activation.ONLINE
                Effect.Condition.ACTIVE -> Activation.ACTIVE
                Effect.Condition.OVERLOADED -> Activation.OVERLOAD
            }
            // All modifiers of one effect share that effect's activation condition.
            effect.modifiers.map { ModifierSpec(activation, it, sideEffectByEffect[effect]) }
        }
    }

    /** The attribute of the given name, or null when the data has none. */
    fun attribute(name: String): Attribute<*>? = eveData.attributes[name]

    /**
     * This is null when the data lacks the attribute or the type has no value for it.
     */
    private fun EveItemType.valueOf(name: String): Double? = attribute(name)?.let { attributeValueAsDouble(it) }

    fun canLoadCharges(type: ModuleType): Boolean = type.canLoadCharges

    /** The booster slot the type goes into. */
    fun boosterSlotOf(type: BoosterType): Int = type.slotIndex

    /** Implants have no fitting restriction beyond their slot, which holds one implant. */
    @Suppress("UNUSED_PARAMETER")
    fun illegalImplantReason(fit: Fit, type: ImplantType): String? = null

    fun isCommandBurst(type: EveItemType): Boolean = isCommandBurstType(type)

    /** Whether the type has effects on a target fit. */
    fun isProjected(type: EveItemType): Boolean = isProjectedType(type)

    /** Whether the type's effects on a target help it (repairs, transfers, boosts). */
    fun isAssistive(type: EveItemType): Boolean = isAssistiveType(type)

    fun capacitorBonusOf(type: ChargeType): Double? = type.capacitorBonus

    /** The damage of each type the item deals per shot. */
    fun damageOf(type: EveItemType): Map<DamageType, Double> =
        DamageType.entries.associateWith { type.valueOf(it.name.lowercase() + "Damage") ?: 0.0 }

    /** The time between a drone's shots, in milliseconds. */
    fun rateOfFire(droneGroup: DroneGroup): Double? =
        attribute("speed")?.let { droneGroup.doubleProperty(it).doubleValue }
}

/** The volume of charges the module holds, or null when unknown. */
internal fun ModuleType.volumeCapacity(): Double? = capacity.takeIf { it > 0 }

/** The type's value of the attribute as a Double, or null when the type has none. */
internal fun EveItemType.attributeValueAsDouble(attribute: Attribute<*>): Double? = attributeValues.getDoubleValueOrNull(attribute)
