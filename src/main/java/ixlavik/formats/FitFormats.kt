package ixlavik.formats

import eve.data.EveData
import eve.data.types.ModuleType
import ixlavik.fitting.items.Module
import ixlavik.storage.AdaptationCyclesExtraAttribute
import ixlavik.storage.ExtraAttribute
import ixlavik.storage.SpoolupCyclesExtraAttribute
import ixlavik.storage.StoredFit

/**
 * A mutated item as written in EFT text: the base type's name, then, indented, the mutaplasmid's
 * name and the mutated attributes as comma-separated "name value" pairs.
 */
data class EftMutationDescriptor(
    val baseTypeName: String,
    val mutaplasmidName: String,
    val attributeNamesAndValues: List<Pair<String, Double>>,
) {
    /**
     * Writes three lines with no newline after the last. For example, pairs ("a", 30.5) and ("b",
     * 12.0) give the last line "  a 30.5, b 12.0".
     */
    override fun toString() = buildString {
        appendLine(baseTypeName)
        append("  ").appendLine(mutaplasmidName)
        append("  ").append(attributeNamesAndValues.joinToString(", ") { (name, value) -> "$name $value" })
    }
}

/**
 * An item read from EFT text, with the index of the mutation descriptor it refers to, if any.
 */
data class PossiblyMutated<T>(val value: T, val mutationIndex: Int?)

/**
 * A remote (command, friendly or hostile) effect between two imported fits.
 */
class ImportedRemoteFitEffect(
    val affectingFit: StoredFit,
    val affectedFit: StoredFit,
    val enabled: Boolean,
)

/**
 * The fits read from a file: [readFitsCount] fits were found in it, [fits] are those that could be
 * read, and [unparsed] names the others.
 */
class FitsImportResult(
    val readFitsCount: Int,
    val fits: List<StoredFit>,
    val unparsed: List<String> = emptyList(),
    val commandFitEffects: List<ImportedRemoteFitEffect> = emptyList(),
    val friendlyFitEffects: List<ImportedRemoteFitEffect> = emptyList(),
    val hostileFitEffects: List<ImportedRemoteFitEffect> = emptyList(),
)

/**
 * The initial state of an imported module: offline if so marked, otherwise active if it can be
 * activated and online if not.
 */
@Suppress("UnusedReceiverParameter")
fun EveData.importedState(moduleType: ModuleType, isOffline: Boolean = false): Module.State = when {
    /**
     * Offline wins over activability, so an activable module marked offline stays offline.
     */
    isOffline -> Module.State.OFFLINE
    moduleType.isActivable -> Module.State.ACTIVE
    else -> Module.State.ONLINE
}

/**
 * The extra attributes an imported module starts with: modules that spool up start fully spooled
 * up, and those that adapt their resistances start fully adapted.
 */
fun EveData.importedExtraAttributes(moduleType: ModuleType): List<ExtraAttribute<Module>> {
    // An attribute name unknown to the game data counts as absent rather than failing.
    fun hasAttribute(name: String) = attributes[name]?.let { moduleType.attributeValues.has(it) } == true
    return buildList {
        // Either spool-up attribute marks a spooling module, so it is added once even if both are
        // present.
        if (hasAttribute("damageMultiplierBonusMax") || hasAttribute("repairMultiplierBonusMax"))
            add(SpoolupCyclesExtraAttribute.MAX)
        if (hasAttribute("resistanceShiftAmount"))
            add(AdaptationCyclesExtraAttribute.MAX)
    }
}
