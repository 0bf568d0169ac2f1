/*
 * Converts fitting items to clipboard strings and parses such strings back into item types. Most
 * items copy as their type name, while cargo, drone groups and multi-slot module groups add a
 * count prefix such as "5x Name". Mutated drones and modules instead copy as a multi-line EFT
 * mutation descriptor. Parsing mirrors this: multi-line text is read as a descriptor and rebuilt
 * into a mutated type with a default name. Other text passes through parseAmountAndName before a
 * name lookup in EveData, and in-game item links are fetched asynchronously through the dogma API.
 */
package ixlavik.ui.fiteditor

import eve.data.Attribute
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.DroneType
import eve.data.types.ModuleType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import ixlavik.esi.dogmaApi
import ixlavik.esi.getMutatedType
import ixlavik.fits.mutatedWithDefaultName
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Subsystem
import ixlavik.formats.EftMutationDescriptor
import ixlavik.formats.toEftMutationDescriptor

//region Item to String

fun Booster.clipboardText() = type.name

fun Implant.clipboardText() = type.name

fun CargoItem.clipboardText(): String = clipboardText(type.name, amount)

/**
 * Builds the descriptor from the type's mutation: the base type name, the mutaplasmid name and
 * each mutated attribute's name with its value as a Double. It throws for non-mutated types, so
 * callers check mutation first.
 */
private fun EftMutationDescriptor(itemType: EveItemType): EftMutationDescriptor {
    val mutation = itemType.mutation ?: throw IllegalArgumentException("$itemType is not a mutated item")
    val mutaplasmidName = mutation.mutaplasmid.name

    val mutatedAttributesAndValues = mutation.mutatedAttributesAndValues().map { (attribute, value) -> attribute.name to value.toDouble() }

    return EftMutationDescriptor(
        mutation.baseType.name,
        mutaplasmidName,
        mutatedAttributesAndValues
    )
}

/**
 * A mutated drone group copies as its descriptor only, so the group size is dropped. Otherwise 5
 * drones copy as "5x Name".
 */
fun DroneGroup.clipboardText(): String = type.mutation
    ?.let { EftMutationDescriptor(type).toString() }
    ?: clipboardText(type.name, size)

fun Charge.clipboardText() = type.name

/**
 * Works from the group's representative module. A mutated module copies as a descriptor even in a
 * multi-slot group, and only non-mutated multi-slot groups get a slot-count prefix.
 */
fun ModuleSlotGroup.clipboardText(): String = requireRepModule().type.let { t ->
    t.mutation
        ?.let { EftMutationDescriptor(t).toString() }
        ?: if (this is MultiModuleSlot)
            clipboardText(t.name, slotCount)
        else
            t.name
}

fun Environment.clipboardText() = type.name

fun Subsystem.clipboardText() = type.name

//endregion

//region String to Item

fun boosterFromClipboardText(eveData: EveData, text: String) =
    eveData.boosterTypeOrNull(parseName(text))

fun implantFromClipboardText(eveData: EveData, text: String) =
    eveData.implantTypes.getOrNull(parseName(text))

/**
 * The amount is null when the text has no valid count prefix. The whole result is null only when
 * no cargo item type has that name.
 */
fun cargoItemFromClipboardText(eveData: EveData, text: String): Pair<EveItemType, Int?>? {
    val (name, amount) = parseAmountAndName(text)
    val type = eveData.cargoItemTypeOrNull(name) ?: return null
    return type to amount
}

fun droneGroupFromClipboardText(eveData: EveData, text: String): Pair<DroneType, Int?>? {
    // Multi-line text is an EFT mutated item descriptor
    if (text.trim().any { it == '\r' || it == '\n' }) {
        val mutationDescriptor = text.toEftMutationDescriptor() ?: return null

        val baseType = eveData.droneTypeOrNull(mutationDescriptor.baseTypeName) ?: return null
        val mutaplasmid = eveData.mutaplasmidOrNull(mutationDescriptor.mutaplasmidName) ?: return null
        val valueByAttribute = mutationDescriptor.attributeNamesAndValues.toValueByAttribute(eveData)

        val mutated = with(eveData) { baseType.mutatedWithDefaultName(mutaplasmid, valueByAttribute) }

        // The count is fixed at 1, matching clipboardText, which writes no size for mutated
        // drones.
        return mutated to 1
    } else {
        val (name, amount) = parseAmountAndName(text)
        val type = eveData.droneTypeOrNull(name) ?: return null
        return type to amount
    }
}

// Attributes whose names are unknown are skipped
private fun List<Pair<String, Double>>.toValueByAttribute(eveData: EveData): Map<Attribute<*>, Double> =
    mapNotNull { (attrName, value) ->
        eveData.attributes[attrName]?.let { it to value }
    }.toMap()

fun moduleFromClipboardText(eveData: EveData, text: String): ModuleType? {
    // Uses the same descriptor path as drones. A parse failure, an unknown base type or an unknown
    // mutaplasmid each yield null.
    if (text.trim().any { it == '\r' || it == '\n' }) {
        val mutationDescriptor = text.toEftMutationDescriptor() ?: return null
        val baseType = eveData.moduleTypeOrNull(mutationDescriptor.baseTypeName) ?: return null
        val mutaplasmid = eveData.mutaplasmidOrNull(mutationDescriptor.mutaplasmidName) ?: return null
        val valueByAttribute = mutationDescriptor.attributeNamesAndValues.toValueByAttribute(eveData)
        return with(eveData) { baseType.mutatedWithDefaultName(mutaplasmid, valueByAttribute) }
    } else {
        // Any count prefix is discarded.
        val name = parseName(text)
        return eveData.moduleTypeOrNull(name)
    }
}

/**
 * Captures the type id and the item id from a showinfo link; the link text between the tags is not
 * used.
 */
private val DynamicItemRegex = Regex("<url=showinfo:(\\d+)//(\\d+)>.+</url>")
/**
 * Separates the count from the name, so "3x Name" splits into 3 and "Name".
 */
const val AmountSeparator = "x "

// Parses an in-game item link and asynchronously fetches the mutated item type it refers to
context(eveData: EveData)
private fun <T> dynamicItemFromClipboardText(
    text: String,
    transform: (EveItemType) -> T?
): Deferred<T?>? {
    val result = DynamicItemRegex.find(text) ?: return null
    val (typeIdString, itemIdString) = result.destructured

    // Ids that don't fit an Int or a Long make the parse return null rather than throw.
    val typeId = typeIdString.toIntOrNull() ?: return null
    val itemId = itemIdString.toLongOrNull() ?: return null

    // The result is null at once when the text holds no link. Otherwise the returned Deferred
    // yields null if the API finds no type or transform rejects it.
    return CoroutineScope(Dispatchers.IO).async {
        dogmaApi.getMutatedType(typeId, itemId)?.let(transform)
    }
}

context(eveData: EveData)
fun dynamicModuleFromClipboardText(text: String): Deferred<ModuleType?>? =
    dynamicItemFromClipboardText(text) { it as? ModuleType }

context(eveData: EveData)
/**
 * A link carries no count, so the amount is null.
 */
fun dynamicDroneFromClipboardText(text: String): Deferred<Pair<DroneType, Int?>?>? =
    dynamicItemFromClipboardText<Pair<DroneType, Int?>>(text) { (it as? DroneType)?.to(null) }

fun chargeFromClipboardText(eveData: EveData, text: String) =
    eveData.chargeTypeOrNull(parseName(text))

fun subsystemFromClipboardText(eveData: EveData, text: String) =
    eveData.subsystemTypeOrNull(parseName(text))

private fun clipboardText(itemName: String, amount: Int) =
    "$amount$AmountSeparator$itemName"

/**
 * Only the first "x " is checked. "5x Hammerhead" gives ("Hammerhead", 5). For "Heavy x Thing",
 * the prefix "Heavy " isn't an Int, so the whole text stays the name and the amount is null.
 */
fun parseAmountAndName(text: String): Pair<String, Int?> =
    text.indexOf(AmountSeparator)
        .let { amountSeparatorIndex ->
            val amount =
                if (amountSeparatorIndex == -1)
                    null
                else
                    text.take(amountSeparatorIndex).toIntOrNull()

            val name = if (amount == null)
                text
            else
                text.substring(amountSeparatorIndex + AmountSeparator.length)

            name to amount
        }

/**
 * Ignores any count, so "2x Name" still finds Name.
 */
private fun parseName(text: String) =
    parseAmountAndName(text).first

fun environmentFromClipboardText(eveData: EveData, text: String) =
    eveData.environmentTypeOrNull(parseName(text))

//endregion
