// Stand-in for the game-data library (eve.data): the base class of all item types, and implant
// sets.
package eve.data

import eve.data.types.DroneType
import eve.data.types.ImplantType
import eve.data.types.ShipType


/**
 * What every item type has; the subclasses in `eve.data.types` read their own members from it.
 */
class ItemTypeInfo internal constructor(
    val itemId: Int,
    val name: String,
    val group: Group,
    val marketGroup: MarketGroup?,
    val race: Race?,
    val metaGroupId: Int?,
    val metaLevel: Int?,
    val variationParentTypeId: Int?,
    val volume: Double,
    val attributeValues: AttributeValues,
    val effects: List<Effect>,
    internal val requiredSkillIds: Map<Int, Int>,
    internal val kind: String?,
    val mutation: Mutation? = null,
) {

    internal fun mutated(mutaplasmid: Mutaplasmid, name: String, values: Map<Attribute<*>, Double>, baseType: EveItemType): ItemTypeInfo {
        val attributeValues = attributeValues.copy()
        for ((attribute, value) in values) {
            if (attribute in mutaplasmid.attributes)
                attributeValues.set(attribute, value)
        }
        return ItemTypeInfo(
            itemId = itemId,
            name = name,
            group = group,
            marketGroup = marketGroup,
            race = race,
            metaGroupId = metaGroupId,
            metaLevel = metaLevel,
            variationParentTypeId = variationParentTypeId,
            volume = volume,
            attributeValues = attributeValues,
            effects = effects,
            requiredSkillIds = requiredSkillIds,
            kind = kind,
            mutation = Mutation(mutaplasmid, baseType, attributeValues),
        )
    }

}


/**
 * The base class of all item types.
 */
abstract class EveItemType internal constructor(val info: ItemTypeInfo) {

    /** The type id; what fits, prices and skill sets store. */
    val itemId: Int get() = info.itemId

    /** The type's name; text formats refer to types by it. */
    val name: String get() = info.name

    val group: Group get() = info.group

    val marketGroup: MarketGroup? get() = info.marketGroup

    val race: Race? get() = info.race

    val metaGroupId: Int? get() = info.metaGroupId

    val metaLevel: Int? get() = info.metaLevel

    /** The id of the type this one is a variation of, if any. */
    val variationParentTypeId: Int? get() = info.variationParentTypeId

    /** The packaged volume, in m³. */
    val volume: Double get() = info.volume

    val attributeValues: AttributeValues get() = info.attributeValues

    /** The effects of the type; the fitting engine applies their modifiers. */
    val effects: List<Effect> get() = info.effects

    /** How this type was mutated from a base type; `null` for regular types. */
    val mutation: Mutation? get() = info.mutation

    /** The skills (and levels) required to use the type. Set once all types are loaded. */
    lateinit var requiredSkills: List<SkillRequirement>
        internal set

    /** The type's value of the attribute, or `null` if it has none. */
    fun <T> attributeValueOrNull(attribute: Attribute<T>): T? = attributeValues.getOrNull(attribute)

    /** The type's value of the attribute, or the attribute's default value. */
    fun <T> attributeValue(attribute: Attribute<T>): T = attributeValues[attribute]

    /** Whether the skill with the given id is directly required by the type. */
    fun isSkillRequired(skillId: Int): Boolean = info.requiredSkillIds.containsKey(skillId)

    /** Whether the type's picture is a render (ships, drones) rather than a flat icon. */
    val isIconRendering: Boolean
        get() = (this is ShipType) || (this is DroneType)

    override fun toString() = "$name ($itemId)"

}


/**
 * A set of implants that give a bonus together, such as "Low-grade Crystal".
 */
class ImplantSet internal constructor(
    val displayName: String,
    val implantTypes: Collection<ImplantType>,
) {
    override fun toString() = displayName
}
