// Stand-in for the game-data library (eve.data): the layout of its JSON data file
// (stubs/resources/eve/data/eve-data.json).
package eve.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable


@Serializable
internal class DataFile(
    val attributes: List<AttributeEntry>,
    val categories: List<NamedEntry>,
    val groups: List<GroupEntry>,
    val races: List<NamedEntry>,
    val metaGroups: List<NamedEntry>,
    val marketGroups: List<MarketGroupEntry>,
    val effects: List<EffectEntry>,
    val types: List<TypeEntry>,
    val mutaplasmids: List<MutaplasmidEntry> = emptyList(),
    val implantSets: List<ImplantSetEntry> = emptyList(),
)


@Serializable
internal class NamedEntry(val id: Int, val name: String)


@Serializable
internal class AttributeEntry(
    val id: Int,
    val name: String,
    val displayName: String = name,
    val unit: String = "",
    /** Whether modifiers of it are stacking-penalized. */
    val penalized: Boolean = false,
    val highIsGood: Boolean = true,
    val default: Double = 0.0,
    /** "double", "int" or "boolean". */
    val type: String = "double",
)


@Serializable
internal class GroupEntry(val id: Int, val name: String, val category: Int)


@Serializable
internal class MarketGroupEntry(val id: Int, val name: String, val parent: Int? = null)


@Serializable
internal class EffectEntry(
    val id: Int,
    val name: String,
    /** ALWAYS, ONLINE, ACTIVE or OVERLOADED. */
    val condition: String = "ALWAYS",
    val modifiers: List<ModifierEntry> = emptyList(),
)


@Serializable
internal class ModifierEntry(
    /** The name of the changed attribute. */
    val attribute: String,
    /** An [AttributeModifier.Operation] name. */
    val op: String,
    /** The name of the source attribute. */
    val source: String? = null,
    val value: Double? = null,
    /** An [AttributeModifier.Domain] name. */
    val domain: String = "SHIP",
    /** An [AttributeModifier.Filter] name. */
    val filter: String = "ITEM",
    val group: Int? = null,
    val skill: Int? = null,
    /** The id of the skill whose level multiplies the magnitude (on skills, their own id). */
    @SerialName("perLevelOf")
    val perLevelOf: Int? = null,
)


@Serializable
internal class TypeEntry(
    val id: Int,
    val name: String,
    val group: Int,
    val marketGroup: Int? = null,
    val race: Int? = null,
    val metaGroup: Int? = null,
    val metaLevel: Int? = null,
    /** The id of the type this one is a variation of. */
    val parent: Int? = null,
    val volume: Double = 0.0,
    /** Attribute values by attribute name. */
    val attributes: Map<String, Double> = emptyMap(),
    /** Required skill levels by skill type id. */
    val skills: Map<Int, Int> = emptyMap(),
    /** Effect names. */
    val effects: List<String> = emptyList(),
    /** The kind of subsystems and tactical modes. */
    val kind: String? = null,
    /** For boosters: the effects that are side effects, each with the attribute holding its penalty. */
    val sideEffects: List<SideEffectEntry> = emptyList(),
)


@Serializable
internal class SideEffectEntry(val attribute: String, val effect: String)


@Serializable
internal class MutaplasmidEntry(
    val id: Int,
    val name: String,
    val mutatedName: String,
    val types: List<Int>,
    /** The factor range of each mutated attribute, by name. */
    val attributes: Map<String, List<Double>>,
)


@Serializable
internal class ImplantSetEntry(val name: String, val types: List<Int>)
