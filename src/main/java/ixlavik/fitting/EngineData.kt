package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.EveData
import eve.data.EveItemType
import eve.data.DamageType
import eve.data.capacitorBonus
import eve.data.chargesForModule
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import ixlavik.fitting.items.DroneGroup
import eve.data.types.SkillType

/** When an item's modifier applies. */
internal enum class Activation { ALWAYS, ONLINE, ACTIVE, OVERLOAD }

/** Which items a modifier applies to. */
internal enum class Domain { SELF, SHIP, OTHER, MODULES, CHARGES, DRONES, TARGET }

/** One modifier of an item type, as the engine applies it. */
internal class ModifierSpec(
    val activation: Activation,
    val domain: Domain,
    val groupId: Int?,
    val requiredSkillId: Int?,
    val modifiedAttribute: Attribute<*>,
    val modifyingAttribute: Attribute<*>,
    val operation: AttributeModifier.Operation,
    /** When set, the magnitude is per level of this skill. */
    val perLevelOfSkillId: Int?,
    /** When set, the modifier applies only while this booster side effect is active. */
    val sideEffect: BoosterType.SideEffect? = null,
) {
    fun matches(type: EveItemType): Boolean =
        (groupId == null || type.group.id == groupId) &&
            (requiredSkillId == null || type.isSkillRequired(requiredSkillId))
}


/** The engine's view of the game data: modifiers by type and the attributes it reads by name. */
internal class EngineData(val eveData: EveData) {
    private val specsByType = HashMap<EveItemType, List<ModifierSpec>>()

    fun specsOf(type: EveItemType): List<ModifierSpec> = synchronized(specsByType) {
        specsByType.getOrPut(type) { buildSpecs(type) }
    }

    private fun buildSpecs(type: EveItemType): List<ModifierSpec> {
        val skillScale = if (type is SkillType) type.itemId else null
        val sideEffectByEffect = (type as? BoosterType)?.sideEffects?.associateBy { it.effect }.orEmpty()
        val effects = type.effects + sideEffectByEffect.keys
        return effects.flatMap { effect ->
            val activation = when (effect.category) {
                eve.data.Effect.Category.ALWAYS -> Activation.ALWAYS
                eve.data.Effect.Category.ONLINE -> Activation.ONLINE
                eve.data.Effect.Category.ACTIVE -> Activation.ACTIVE
                eve.data.Effect.Category.OVERLOAD -> Activation.OVERLOAD
            }
            effect.modifiers.map { modifier ->
                ModifierSpec(
                    activation = activation,
                    domain = when (modifier.domain) {
                        AttributeModifier.Domain.SELF -> Domain.SELF
                        AttributeModifier.Domain.SHIP, AttributeModifier.Domain.CHARACTER -> Domain.SHIP
                        AttributeModifier.Domain.OTHER -> Domain.OTHER
                        AttributeModifier.Domain.MODULES -> Domain.MODULES
                        AttributeModifier.Domain.CHARGES -> Domain.CHARGES
                        AttributeModifier.Domain.DRONES -> Domain.DRONES
                        AttributeModifier.Domain.TARGET -> Domain.TARGET
                    },
                    groupId = modifier.groupId,
                    requiredSkillId = modifier.skillTypeId,
                    modifiedAttribute = modifier.modifiedAttribute,
                    modifyingAttribute = modifier.modifyingAttribute,
                    operation = modifier.operation,
                    perLevelOfSkillId = skillScale,
                    sideEffect = sideEffectByEffect[effect],
                )
            }
        }
    }

    /** The attribute of the given name, or null when the data has none. */
    fun attribute(name: String): Attribute<*>? = eveData.attributes[name]

    private fun EveItemType.valueOf(name: String): Double? = attribute(name)?.let { attributeValueAsDouble(it) }

    fun canLoadCharges(type: ModuleType): Boolean = eveData.chargesForModule(type).isNotEmpty()

    /** The booster slot the type goes into. */
    fun boosterSlotOf(type: BoosterType): Int = type.valueOf("boosterness")?.toInt() ?: 0

    /** Implants have no fitting restriction beyond their slot, which holds one implant. */
    @Suppress("UNUSED_PARAMETER")
    fun illegalImplantReason(fit: Fit, type: ImplantType): String? = null

    fun isCommandBurst(type: EveItemType): Boolean = type.valueOf("warfareBuff1ID") != null

    /** Whether the type has effects on a target fit. */
    fun isProjected(type: EveItemType): Boolean = specsOf(type).any { it.domain == Domain.TARGET }

    /** Whether the type's effects on a target help it (repairs, transfers, boosts). */
    fun isAssistive(type: EveItemType): Boolean = false

    fun capacitorBonusOf(type: ChargeType): Double? = type.capacitorBonus

    /** The damage of each type the item deals per shot. */
    fun damageOf(type: EveItemType): Map<DamageType, Double> =
        DamageType.entries.associateWith { type.valueOf(it.name.lowercase() + "Damage") ?: 0.0 }

    /** The time between a drone's shots, in milliseconds. */
    fun rateOfFire(droneGroup: DroneGroup): Double? =
        attribute("speed")?.let { droneGroup.doubleProperty(it).doubleValue }
}

/** The volume of charges the module holds, or null when unknown. */
internal fun ModuleType.volumeCapacity(): Double? = null

/** The type's value of the attribute as a Double, or null when the type has none. */
internal fun EveItemType.attributeValueAsDouble(attribute: Attribute<*>): Double? = attributeValues[attribute]
