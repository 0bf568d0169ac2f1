// Stand-in for the game-data library (eve.data): attributes, effects and their modifiers, and the
// classifiers (categories, groups, races, meta groups, market groups) of item types.
package eve.data

import eve.data.types.SkillType


/**
 * An attribute of item types ("dogma attribute"). Values are stored as [Double]; [V] is the type
 * callers read them as ([Double], [Int] or [Boolean]).
 */
class Attribute<V> internal constructor(

    /** The attribute id; fits and the web API refer to attributes by it. */
    val id: Int,

    /** The short machine name, e.g. `cpu`, `power`, `shieldCapacity`. */
    val name: String,

    /** The name shown to users, e.g. "CPU usage". */
    val displayName: String,

    /** The unit shown after the value, possibly empty. */
    val unit: String,

    /** Whether modifiers of this attribute are stacking-penalized. */
    val isStackingPenalized: Boolean,

    /** Whether a higher value is better for the user. */
    val highIsGood: Boolean,

    /** The value of the attribute for items that have no value of their own. */
    val defaultValue: Double,

    /** How values are read. */
    val valueType: ValueType,

) {

    /**
     * The types attribute values are read as.
     */
    enum class ValueType { DOUBLE, INT, BOOLEAN }

    /**
     * Converts a stored value to the type callers read it as.
     */
    @Suppress("UNCHECKED_CAST")
    fun valueFromDouble(value: Double): V = when (valueType) {
        ValueType.DOUBLE -> value
        ValueType.INT -> value.toInt()
        ValueType.BOOLEAN -> value != 0.0
    } as V

    override fun toString() = name

}


/**
 * The attribute values of an item type. Absent attributes read as `null` (or their default
 * value through [get]).
 */
class AttributeValues internal constructor(

    private val values: MutableMap<Attribute<*>, Double>

) : Iterable<Pair<Attribute<*>, Double>> {

    /** Whether the item type has its own value of the attribute. */
    fun has(attribute: Attribute<*>): Boolean = attribute in values

    /** The item type's value of the attribute, or `null` if it has none. */
    fun <T> getOrNull(attribute: Attribute<T>): T? = values[attribute]?.let { attribute.valueFromDouble(it) }

    /** The item type's value of the attribute, or the attribute's default value. */
    operator fun <T> get(attribute: Attribute<T>): T = attribute.valueFromDouble(getDoubleValue(attribute))

    /** The item type's value of the attribute as a [Double], or `null` if it has none. */
    fun getDoubleValueOrNull(attribute: Attribute<*>): Double? = values[attribute]

    /** The item type's value of the attribute as a [Double], or the attribute's default value. */
    fun getDoubleValue(attribute: Attribute<*>): Double = values[attribute] ?: attribute.defaultValue

    /** The attributes the item type has values of. */
    val attributes: Set<Attribute<*>>
        get() = values.keys

    internal fun set(attribute: Attribute<*>, value: Double) {
        values[attribute] = value
    }

    /** The value of the attribute with the given name, or `null` if the type has none. */
    internal fun byNameOrNull(name: String): Double? = values.entries.firstOrNull { it.key.name == name }?.value

    internal fun copy() = AttributeValues(LinkedHashMap(values))

    override fun iterator(): Iterator<Pair<Attribute<*>, Double>> =
        values.entries.map { it.key to it.value }.iterator()

}


/**
 * One change an [Effect] makes to an attribute of some items.
 *
 * The change's magnitude is the value of [sourceAttribute] on the item carrying the effect (with
 * the item's own modified value, when the engine computes it), or [value] when there is no source
 * attribute. When [perLevelOfSkill] is set, the magnitude is multiplied by the character's level
 * of that skill (skills set it to their own id; ship bonuses to the hull's skill).
 *
 * Which items are changed: [domain] names the item(s) the modifier starts from, and [filter]
 * narrows it down:
 * - [Filter.ITEM]: the domain item itself;
 * - [Filter.LOCATION]: every item in the domain: a ship's fitted modules (and loaded charges), the
 *   character's implants and boosters;
 * - [Filter.GROUP]: those items of group [groupId];
 * - [Filter.REQUIRED_SKILL]: those items that require skill [skillId];
 * - [Filter.OWNER_REQUIRED_SKILL]: the character's charges and drones that require [skillId].
 *
 * Effects named `warfareBuff<N>` are the command-burst buffs: while a burst (whose charge sets
 * `warfareBuff1ID`...) applies buff N to a ship, their modifiers apply with the burst's
 * `warfareBuff1Value`... as the magnitude (their [sourceAttribute] is `warfareBuffValue`).
 */
class AttributeModifier(

    /** The attribute that is changed. */
    val attribute: Attribute<*>,

    /** How the magnitude is applied. */
    val operation: Operation,

    /** The attribute of the item carrying the effect whose value is the magnitude. */
    val sourceAttribute: Attribute<*>?,

    /** The magnitude when [sourceAttribute] is `null`. */
    val value: Double?,

    /** Which item the affected items are found from. */
    val domain: Domain,

    /** Which of the domain's items are affected. */
    val filter: Filter,

    /** The group of affected items for [Filter.GROUP]. */
    val groupId: Int? = null,

    /** The skill the affected items require, for [Filter.REQUIRED_SKILL] and [Filter.OWNER_REQUIRED_SKILL]. */
    val skillId: Int? = null,

    /** The skill whose level multiplies the magnitude, if any. */
    val perLevelOfSkill: Int? = null,

) {

    /**
     * How a modifier's magnitude `m` changes an attribute value `x`, in the order the engine applies
     * them: PRE_MULTIPLY (x·m), ADD (x+m), SUBTRACT (x−m), POST_MULTIPLY (x·m), POST_DIVIDE (x/m),
     * ADD_PERCENT (x·(1+m/100)), MULTIPLY_PERCENT (x·m/100), SET (m), SET_MAX_ABS (the magnitude
     * of the largest absolute value among the modifiers), COERCE_AT_LEAST (max(x, m)),
     * COERCE_AT_MOST (min(x, m)); NONE changes nothing; UNHANDLED is an operation the engine does
     * not compute.
     */
    enum class Operation {
        PRE_MULTIPLY,
        POST_MULTIPLY,
        ADD,
        SUBTRACT,
        ADD_PERCENT,
        MULTIPLY_PERCENT,
        POST_DIVIDE,
        SET,
        SET_MAX_ABS,
        COERCE_AT_LEAST,
        COERCE_AT_MOST,
        NONE,
        UNHANDLED,
    }

    /**
     * The item the affected items are found from.
     */
    enum class Domain {
        /** The item carrying the effect. */
        SELF,
        /** The ship the item is fitted to (the ship itself, for a ship). */
        SHIP,
        /** The character flying the ship. */
        CHARACTER,
        /** The charge loaded into the module carrying the effect. */
        CHARGE,
        /** The module the charge carrying the effect is loaded into. */
        LAUNCHER,
        /** The ship targeted by the (active) module or drone carrying the effect. */
        TARGET,
    }

    /**
     * Which of the domain's items are affected.
     */
    enum class Filter { ITEM, LOCATION, GROUP, REQUIRED_SKILL, OWNER_REQUIRED_SKILL }

    override fun toString() =
        "AttributeModifier($attribute $operation ${sourceAttribute ?: value} on $domain/$filter" +
                (groupId?.let { " group $it" } ?: "") + (skillId?.let { " skill $it" } ?: "") + ")"

}


/**
 * A named effect of item types: a list of attribute modifiers that apply under a [condition].
 */
class Effect internal constructor(
    val id: Int,
    val name: String,
    val condition: Condition,
    val modifiers: List<AttributeModifier>,
) {

    /**
     * When an effect applies: always (skills, ships, implants, rigs, charges, passive modules),
     * while the module is online (or more), active (or overloaded), or overloaded.
     */
    enum class Condition { ALWAYS, ONLINE, ACTIVE, OVERLOADED }

    /** Whether the effect changes the targeted ship. */
    val isProjected: Boolean
        get() = modifiers.any { it.domain == AttributeModifier.Domain.TARGET }

    override fun toString() = name

}


/** A category of item types, e.g. "Ship" or "Module". */
class Category internal constructor(val id: Int, val name: String) {
    override fun toString() = name
}


/** A group of item types, e.g. "Cruiser" or "Energy Weapon". */
class Group internal constructor(val id: Int, val name: String, val category: Category) {
    override fun toString() = name
}


/** A race of ships and items. */
class Race internal constructor(val id: Int, val name: String) {
    override fun toString() = name
}


/** A meta group (tech 1, tech 2, faction...). */
class MetaGroup internal constructor(val id: Int, val name: String) {
    override fun toString() = name
}


/** A group of the market tree. */
class MarketGroup internal constructor(val id: Int, val name: String, val parent: MarketGroup?) {
    override fun toString() = name
}


/** A skill and the level of it an item type requires. */
data class SkillRequirement(val skillType: SkillType, val level: Int)


/**
 * A mutaplasmid: mutates the attributes of the module or drone types in [targetTypeIds], each
 * by a factor in the range given for it.
 */
class Mutaplasmid internal constructor(
    val id: Int,
    val name: String,
    /** The name of the mutated items, e.g. "Abyssal Damage Control". */
    val mutatedTypeName: String,
    /** The ids of the types it can mutate. */
    val targetTypeIds: Set<Int>,
    /** The range of the factor each attribute is multiplied by. */
    val attributeFactorRanges: Map<Attribute<*>, ClosedFloatingPointRange<Double>>,
) {

    /** The mutable attributes. */
    val attributes: Collection<Attribute<*>>
        get() = attributeFactorRanges.keys

    /** Whether it can mutate the given type. */
    fun canMutate(itemType: EveItemType) = itemType.itemId in targetTypeIds

    /** The range of values the attribute can take when mutating [baseType]. */
    fun valueRange(baseType: EveItemType, attribute: Attribute<*>): ClosedFloatingPointRange<Double>? {
        val factors = attributeFactorRanges[attribute] ?: return null
        val base = baseType.attributeValues.getDoubleValue(attribute)
        val a = base * factors.start
        val b = base * factors.endInclusive
        return minOf(a, b)..maxOf(a, b)
    }

    override fun toString() = name

}


/**
 * How a mutated item type came to be: its base type, the mutaplasmid, and the resulting values of
 * the mutated attributes (which belong to the mutated type and can change).
 */
class Mutation internal constructor(
    val mutaplasmid: Mutaplasmid,
    val baseType: EveItemType,
    private val mutatedValues: AttributeValues,
) {

    /** The mutated attributes and their current values. */
    fun mutatedAttributesAndValues(): List<Pair<Attribute<*>, Number>> =
        mutaplasmid.attributes
            .filter { baseType.attributeValues.has(it) }
            .map { it to mutatedValues.getDoubleValue(it) }

    /** Changes the value of a mutated attribute; every user of the mutated type sees it. */
    fun setAttributeValue(attribute: Attribute<*>, value: Double) {
        require(attribute in mutaplasmid.attributes) { "$attribute is not mutated by $mutaplasmid" }
        mutatedValues.set(attribute, value)
    }

}
