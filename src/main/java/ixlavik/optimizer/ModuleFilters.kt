package ixlavik.optimizer

import eve.data.AttributeModifier
import eve.data.DamageType
import eve.data.EveData
import eve.data.types.ModuleType

/**
 * Builds the exact attribute names the modifiers must match. For example, an entry named THERMAL
 * gives "shieldThermalDamageResonance".
 */
private val ShieldResonances = DamageType.entries.map { "shield${it.attributeNamePart}DamageResonance" }.toSet()
private val ArmorResonances = DamageType.entries.map { "armor${it.attributeNamePart}DamageResonance" }.toSet()
/**
 * Structure resonances have no layer prefix, so the first letter is lowered again: THERMAL gives
 * "thermalDamageResonance".
 */
private val StructureResonances = DamageType.entries.map { "${it.attributeNamePart.replaceFirstChar(Char::lowercase)}DamageResonance" }.toSet()

/**
 * The enum name is lowercased and then capitalised so that it fits in the middle of a camelCase
 * attribute name.
 */
private val DamageType.attributeNamePart: String
    get() = name.lowercase().replaceFirstChar(Char::uppercase)

/**
 * Whether the module changes any of the named attributes of the ship it is fitted to.
 */
private fun ModuleType.modifiesShip(attributeNames: Set<String>): Boolean =
    effects.any { effect ->
        effect.modifiers.any {
            (it.domain == AttributeModifier.Domain.SHIP) && (it.filter == AttributeModifier.Filter.ITEM) &&
                    (it.attribute.name in attributeNames)
        }
    }

/** Whether the module can raise the ship's total EHP: its hitpoints or resistances of any layer. */
context(eveData: EveData)
/**
 * Only modifiers aimed at the ship item itself count. A modifier that lowers one of these
 * attributes still makes this true.
 */
fun canImproveEhp(moduleType: ModuleType): Boolean =
    moduleType.modifiesShip(setOf("shieldCapacity", "armorHP", "hp") + ShieldResonances + ArmorResonances + StructureResonances)

/** Whether the module can raise the ship's shield EHP. */
context(eveData: EveData)
fun canImproveShieldEhp(moduleType: ModuleType): Boolean =
    moduleType.modifiesShip(ShieldResonances + "shieldCapacity")

/** Whether the module can raise the ship's armor EHP. */
context(eveData: EveData)
fun canImproveArmorEhp(moduleType: ModuleType): Boolean =
    moduleType.modifiesShip(ArmorResonances + "armorHP")

/** Whether the module can raise the ship's shield resistances. */
context(eveData: EveData)
fun canImproveShieldResists(moduleType: ModuleType): Boolean =
    moduleType.modifiesShip(ShieldResonances)

/** Whether the module can raise the ship's armor resistances. */
context(eveData: EveData)
fun canImproveArmorResists(moduleType: ModuleType): Boolean =
    moduleType.modifiesShip(ArmorResonances)
