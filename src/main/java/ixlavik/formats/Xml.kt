/*
 * Reads and writes ship fittings and fleet compositions as XML, converting between XML items and
 * StoredFit objects. On import, loadFromXml streams the source through an XmlHandler, which
 * collects FitItem records (built by asFitItem), and parseFit turns each fitting's records into a
 * StoredFit. It rejects the whole fit if any single item can't be placed. On export,
 * writeXmlDocument opens an indented writer, and writeFittings emits one fitting element per fit.
 * Each item becomes a leaf element whose slot label uses the same prefixes that parseFit later
 * dispatches on.
 */
package ixlavik.formats

import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.types.ChargeType
import eve.data.utils.ValueByEnum
import eve.data.types.SubsystemType
import kotlinx.io.Sink
import kotlinx.io.Source
import nl.adaptivity.xmlutil.ExperimentalXmlUtilApi
import nl.adaptivity.xmlutil.XmlDeclMode
import nl.adaptivity.xmlutil.XmlReader
import nl.adaptivity.xmlutil.XmlWriter
import nl.adaptivity.xmlutil.writeAttribute
import nl.adaptivity.xmlutil.core.kxio.newGenericReader
import nl.adaptivity.xmlutil.core.kxio.newGenericWriter
import nl.adaptivity.xmlutil.xmlStreaming
import ixlavik.fits.defaultStoredTacticalMode
import ixlavik.fits.FitsContext
import ixlavik.fitting.utils.associateWithIndex
import ixlavik.storage.StoredFit
import ixlavik.tournaments.Composition
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue

/**
 * Reads an attribute with no namespace, returning null when it is absent.
 */
internal fun XmlReader.attributeValue(name: String) =
    getAttributeValue(null, name)

/**
 * Returns null when the type attribute is missing or qty is present but not an integer; every
 * other attribute may be absent.
 */
internal fun XmlReader.asFitItem(kind: FitItem.Kind): FitItem? {
    return FitItem(
        kind = kind,
        type = attributeValue("type") ?: return null,
        slot = attributeValue("slot"),
        // A present but malformed quantity rejects the item; a missing one is allowed
        quantity = attributeValue("qty")?.let { it.toIntOrNull() ?: return null },
        baseType = attributeValue("base_type"),
        mutaplasmid = attributeValue("mutaplasmid"),
        mutatedAttrs = attributeValue("mutated_attrs"),
    )
}

/**
 * Builds a StoredFit from the items of one fitting, or returns null if the ship name is unknown,
 * any item fails to place, or the subsystems don't match the ship.
 */
internal fun parseFit(
    eveData: EveData,
    name: String,
    creationTime: Long?,
    shipTypeName: String,
    fitItemList: List<FitItem>
): StoredFit? {
    val shipType = eveData.shipTypeOrNull(shipTypeName) ?: return null
    val subsystemByKind = mutableMapOf<SubsystemType.Kind, StoredFit.StoredSubsystem>()
    // Racks are fixed-size arrays indexed by the number in the slot label, so modules can arrive
    // in any order and gaps stay null.
    val highSlotRack = arrayOfNulls<StoredFit.StoredModule>(ModuleSlotType.HIGH.maxSlotCount)
    val medSlotRack = arrayOfNulls<StoredFit.StoredModule>(ModuleSlotType.MEDIUM.maxSlotCount)
    val lowSlotRack = arrayOfNulls<StoredFit.StoredModule>(ModuleSlotType.LOW.maxSlotCount)
    val rigs = arrayOfNulls<StoredFit.StoredModule>(ModuleSlotType.RIG.maxSlotCount)
    val drones = arrayListOf<StoredFit.StoredDroneGroup>()
    val cargoItems = arrayListOf<StoredFit.StoredCargoItem>()
    val implants = arrayListOf<StoredFit.StoredImplant>()
    val boosters = arrayListOf<StoredFit.StoredBooster>()
    // Charges are taken from cargo entries before any module is placed, so a module can load a
    // charge whether the cargo line comes before or after it.
    val charges = fitItemList.mapNotNull { if (it.slot == "cargo") eveData.chargeTypeOrNull(it.type) else null }
    fitItemList.forEach { fitItem ->
        val success = when (fitItem.kind) {
            FitItem.Kind.Hardware -> {
                when (val slot = fitItem.slot) {
                    // A hardware item without a slot attribute can't be placed and fails the fit.
                    null -> false
                    "drone bay" -> addDroneGroup(drones, eveData, fitItem)
                    "cargo" -> addCargoItem(cargoItems, eveData, fitItem.type, fitItem.quantity)
                    else -> when {
                        // Dispatch is by label prefix; for example "hi slot 3" goes to the high
                        // rack, and addModule later takes the trailing 3 as the index.
                        slot.startsWith("hi slot") -> addModule(highSlotRack, eveData, charges, ModuleSlotType.HIGH, fitItem)
                        slot.startsWith("med slot") -> addModule(medSlotRack, eveData, charges, ModuleSlotType.MEDIUM, fitItem)
                        slot.startsWith("low slot") -> addModule(lowSlotRack, eveData, charges, ModuleSlotType.LOW, fitItem)
                        slot.startsWith("rig slot") -> addModule(rigs, eveData, charges, ModuleSlotType.RIG, fitItem)
                        slot.startsWith("subsystem slot") -> addSubsystem(subsystemByKind, eveData, fitItem.type)
                        else -> false
                    }
                }
            }
            FitItem.Kind.Implant -> addImplant(implants, eveData, fitItem.type)
            FitItem.Kind.Booster -> addBooster(boosters, eveData, fitItem.type)
        }
        // forEach is inline, so this return leaves parseFit itself: a single bad item discards the
        // whole fit.
        if (!success) return null
    }
    // Rejects subsystems on a ship that doesn't use them, and a subsystem ship that has none.
    if (subsystemByKind.isNotEmpty() != shipType.usesSubsystems) return null
    // A subsystem ship needs one subsystem of every kind; the return inside Array's initializer
    // aborts parseFit if any kind is missing.
    val subsystems = when {
        !shipType.usesSubsystems -> null
        else -> ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>(
            Array(SubsystemType.Kind.values().size) { kindIndex ->
                subsystemByKind[SubsystemType.Kind.values()[kindIndex]] ?: return null
            }
        )
    }
    // The tactical mode isn't read from XML; the ship's default is used.
    return StoredFit.new(
        creationTime = creationTime,
        name = name,
        shipType = shipType,
        tacticalMode = eveData.defaultStoredTacticalMode(shipType),
        subsystems = subsystems,
        highSlotRack = highSlotRack.toModuleList(),
        medSlotRack = medSlotRack.toModuleList(),
        lowSlotRack = lowSlotRack.toModuleList(),
        rigs = rigs.toModuleList(),
        droneGroups = drones,
        cargoItems = cargoItems,
        implants = implants,
        boosters = boosters,
    )
}

/**
 * Parses entries such as "name 1.5, other 2" separated by commas, each being an attribute name and
 * a number separated by one space. An entry with extra inner spaces, an unknown attribute name or
 * a non-numeric value is dropped rather than failing the item.
 */
private fun decodeMutatedAttrs(eveData: EveData, attrs: String): List<Pair<Int, Double>> =
    attrs.split(",").mapNotNull { attrNameAndValue ->
        val parts = attrNameAndValue.trim().split(" ")
        if (parts.size != 2) return@mapNotNull null
        val attribute = eveData.attributes[parts[0]] ?: return@mapNotNull null
        val value = parts[1].toDoubleOrNull() ?: return@mapNotNull null
        Pair(attribute.id, value)
    }

/**
 * Resolves an item's type and optional mutation. The mutated form is used only when base_type,
 * mutaplasmid and mutated_attrs are all present.
 */
private inline fun <reified T> decodeTypeAndMutation(
    eveData: EveData,
    item: FitItem,
    typeByName: (String) -> T?
): Pair<T, StoredFit.StoredMutation?>? {
    return when {
        item.baseType != null && item.mutaplasmid != null && item.mutatedAttrs != null -> {
            // In the mutated form the type comes from base_type, not type; if base_type can't be
            // resolved the item fails.
            val itemType = typeByName(item.baseType)
                ?: return null
            val mutaplasmid = eveData
                .mutaplasmidOrNull(item.mutaplasmid)
            val mutatedAttrs = decodeMutatedAttrs(eveData, item.mutatedAttrs)
            // An unknown mutaplasmid doesn't fail the item; it is imported as the unmutated base
            // type.
            val mutation =
                if (mutaplasmid == null) null
                else StoredFit.StoredMutation(mutaplasmid.id, mutatedAttrs)
            Pair(itemType, mutation)
        }
        else -> {
            // When the plain type name is unknown, an abyssal replacement is tried, but it is
            // accepted only if it is of the expected type T.
            val itemType = typeByName(item.type)
                ?: eveData.abyssalItemReplacement(item.type) as? T
                ?: return null
            Pair(itemType, null)
        }
    }
}

/**
 * Parses the whole source, then lets result read the handler's collected state; the reader is
 * closed before result runs. The elapsed time of both steps is printed.
 */
private inline fun <T> loadFromXml(eveData: EveData, actionName: String, source: Source, result: XmlHandler.() -> T): T {
    val handler = XmlHandler(eveData)
    return TimeSource.Monotonic.measureTimedValue {
        xmlStreaming
            .newGenericReader(source)
            .use { reader -> handler.parse(reader) }
        handler.result()
    }.run {
        println("$actionName took ${duration.toString(DurationUnit.MILLISECONDS)}")
        value
    }
}

/**
 * Only the fits are kept; any fit ids read from the document are ignored.
 */
fun loadFitsFromXml(eveData: EveData, source: Source) = loadFromXml(eveData, "Reading fits from XML", source) {
    FitsImportResult(
        readFitsCount = readFitsCount,
        fits = fitsAndIds.map { it.first },
        unparsed = unparsed,
    )
}

/**
 * Ships refer to fits by the fitId written in the document, so only fits that carried an id are
 * placed in the map.
 */
fun loadCompositionFromXml(eveData: EveData, source: Source) = loadFromXml(eveData, "Reading composition from XML", source) {
    XmlCompositionsResult(
        compositionName = compositionName,
        note = compositionNote?.toString(),
        ships = compositionShips.map { ship ->
            CompositionShipData(
                shipTypeId = ship.shipTypeId,
                amount = ship.amount,
                active = ship.active,
                fitId = ship.fitId,
            )
        },
        fits = fitsAndIds.mapNotNull { fitAndId ->
            val fitId = fitAndId.second ?: return@mapNotNull null
            Pair(fitId, fitAndId.first)
        }.toMap()
    )
}

@OptIn(ExperimentalXmlUtilApi::class)
private inline fun writeXmlDocument(sink: Sink, body: XmlWriter.() -> Unit) {
    xmlStreaming
        .newGenericWriter(sink, xmlDeclMode = XmlDeclMode.None)
        .use { writer ->
            writer.indentString = "    "
            // The declaration states version 1.0, UTF-8 and standalone; body must write exactly
            // one root element between startDocument and endDocument.
            writer.startDocument(version = "1.0", encoding = "UTF-8", standalone = true)
            writer.body()
            writer.endDocument()
        }
}

fun writeFitsToXml(eveData: EveData, fits: Collection<StoredFit>, sink: Sink) {
    writeXmlDocument(sink) {
        // Plain fit exports carry no fit ids.
        writeFittings(eveData, fits.map { Pair(it, null) })
    }
}

private inline fun XmlWriter.writeElement(
    tagName: String,
    body: XmlWriter.() -> Unit
) {
    // Tags are written with an empty namespace and no prefix.
    startTag("", tagName, null)
    body()
    endTag("", tagName, null)
}

fun writeCompositionToXml(
    eveData: EveData,
    composition: Composition,
    fitsContext: FitsContext,
    sink: Sink
) {
    // Empty composition positions are skipped entirely, so they aren't written as ships.
    val compShips = composition.ships.filterNotNull()
    // A ship whose fitId has no handle in fitsContext maps to null and is written without a fit
    // reference.
    val fitsAndShips = compShips.associateWith { compShip ->
        compShip.fitId?.let { compShipFitId ->
            fitsContext.handleById(compShipFitId)?.storedFit
        }
    }
    // Local ids of the fits within the written document, starting at 1
    val fitsAndIds = fitsAndShips.values.filterNotNull().distinct().associateWithIndex().mapValues { it.value + 1 }
    writeXmlDocument(sink) {
        writeElement("composition") {
            writeAttribute("name", composition.name)
            compShips.forEach { compShip ->
                writeElement("ship") {
                    writeAttribute("shipType", compShip.shipType.name)
                    writeAttribute("amount", compShip.amount?.toString())
                    writeAttribute("active", compShip.active.toString())
                    // Uses the document-local id, not the ship's stored fitId, so it matches the
                    // fitId attribute written on the fitting.
                    writeAttribute("fitId", fitsAndShips[compShip]?.let { fitsAndIds[it] }?.toString())
                }
            }
            writeElement("note") {
                text(composition.note)
            }
            // The fittings come after the ships and the note inside the composition element, and
            // each carries its local id as a string.
            writeFittings(eveData, fitsAndIds.map { Pair(it.key, it.value.toString()) })
        }
    }
}

private fun XmlWriter.writeFittings(eveData: EveData, fitsAndIds: Collection<Pair<StoredFit, String?>>) {
    writeElement("fittings") {
        // count is the number of fittings written here, one per pair.
        writeAttribute("count", fitsAndIds.size.toString())
        fitsAndIds.forEach { (fit, id) ->
            writeFitting(eveData, fit, id)
        }
    }
}

private fun XmlWriter.writeFitting(eveData: EveData, fit: StoredFit, id: String?) {
    writeElement("fitting") {
        writeAttribute("name", fit.name)
        writeAttribute("fitId", id)
        writeAttribute("creationTime", fit.creationTime)
        writeLeafElement("description", "value" to "")
        writeLeafElement("shipType", "value" to eveData.shipType(fit.shipTypeId).name)
        // Racks are written low, medium, high, then rig. The reader dispatches by slot label
        // rather than position, so this order doesn't matter on import.
        writeModuleRack(eveData, "low slot", fit.lowSlotRack)
        writeModuleRack(eveData, "med slot", fit.medSlotRack)
        writeModuleRack(eveData, "hi slot", fit.highSlotRack)
        writeModuleRack(eveData, "rig slot", fit.rigs)
        // Only ships with subsystems get subsystem slot entries, which matches parseFit's
        // requirement.
        fit.subsystems?.let { subsystems ->
            writeIndexedList("hardware", "subsystem slot", subsystems.values) { subsystem ->
                eveData.subsystemTypeOrNull(subsystem.itemId)
            }
        }
        // Drone groups and cargo share one slot label per list and carry their amount as qty,
        // which addDroneGroup and addCargoItem require on import.
        writeListWithQuantity("hardware", "drone bay", fit.droneGroups, { eveData.droneTypeOrNull(it.itemId) }, { it.size })
        writeListWithQuantity("hardware", "cargo", fit.cargoItems, { eveData.cargoItemTypeOrNull(it.itemId) }, { it.amount })
        writeItemList("implant", fit.implants, { eveData.implantTypes.getOrNull(it.itemId) } )
        writeItemList("booster", fit.boosters, { eveData.boosterTypeOrNull(it.itemId) } )
    }
}

/**
 * Each module is labelled with its rack index, such as "low slot 2", so empty slots keep later
 * modules at their original positions.
 */
private fun XmlWriter.writeModuleRack(eveData: EveData, slotName: String, modules: List<StoredFit.StoredModule?>) {
    writeIndexedList("hardware", slotName, modules) { module ->
        eveData.moduleTypeOrNull(module.itemId)
    }
}

/**
 * Writes one leaf element per non-null item, with attributes in the order slot, type, qty. slot
 * and qty are included only when their functions are given, and the index passed to slotName
 * counts null entries too.
 */
private inline fun <T> XmlWriter.writeItemList(
    tagName: String,
    items: List<T?>,
    type: (T) -> EveItemType?,
    noinline slotName: ((Int) -> String)? = null,
    noinline quantity: ((T) -> Int)? = null
) {
    items.forEachIndexed() { slotIndex, item ->
        if (item != null) {
            // Items whose type can't be resolved are silently left out of the output.
            val type = type(item) ?: return@forEachIndexed
            writeLeafElement(
                tagName,
                *listOfNotNull(
                    slotName?.let { Pair("slot", it.invoke(slotIndex)) },
                    Pair("type", type.name),
                    quantity?.let { Pair("qty", it.invoke(item).toString()) },
                ).toTypedArray()
            )
        }
    }
}

private inline fun <T> XmlWriter.writeIndexedList(
    tagName: String,
    slotName: String,
    items: List<T?>,
    type: (T) -> EveItemType?
) {
    // Labels each item with the slot name and its list index, such as "subsystem slot 0".
    writeItemList(tagName, items, type, { slotIndex -> "$slotName $slotIndex" })
}

private inline fun <T> XmlWriter.writeListWithQuantity(
    tagName: String,
    slotName: String,
    items: List<T?>,
    type: (T) -> EveItemType?,
    noinline quantity: (T) -> Int
) {
    // Every item gets the same slot label with no index, since these lists have no positions.
    writeItemList(tagName, items, type, { slotName }, quantity)
}

private fun XmlWriter.writeLeafElement(name: String, vararg attributes: Pair<String, String>) {
    writeElement(name) {
        attributes.forEach { (attrName, attrValue) ->
            writeAttribute(attrName, attrValue)
        }
    }
}

/**
 * Places a module at the index taken from the last word of its slot label. It fails on an unknown
 * type, a type belonging to another rack, a non-numeric index or an index beyond the rack's size.
 */
private fun addModule(
    slots: Array<StoredFit.StoredModule?>,
    eveData: EveData,
    charges: List<ChargeType>,
    slotType: ModuleSlotType,
    fitItem: FitItem
): Boolean {
    val (moduleType, mutation) = decodeTypeAndMutation(eveData, fitItem) { eveData.moduleTypeOrNull(it) }
        ?: return false
    if (moduleType.slotType != slotType) return false
    // The slot is non-null here because parseFit only calls this after matching a slot prefix.
    val slot = fitItem.slot!!.substringAfterLast(" ").toIntOrNull() ?: return false
    if (slot !in slots.indices) return false
    // A later item with the same slot index overwrites the earlier one. The charge is the first
    // cargo charge that the module can load, or none.
    slots[slot] = StoredFit.StoredModule(
        itemId = moduleType.itemId,
        enabled = true,
        state = eveData.importedState(moduleType),
        chargeId = charges.find { moduleType.canLoadCharge(it) }?.itemId,
        mutation = mutation,
        extraAttributes = eveData.importedExtraAttributes(moduleType),
    )
    return true
}

private fun addSubsystem(
    subsystemByKind: MutableMap<SubsystemType.Kind, StoredFit.StoredSubsystem>,
    eveData: EveData,
    subsystemName: String
): Boolean {
    val subsystemType = eveData
        .subsystemTypeOrNull(subsystemName)
        ?: return false
    // A second subsystem of the same kind replaces the first.
    subsystemByKind[subsystemType.kind] =
        StoredFit.StoredSubsystem(subsystemType)
    return true
}

private fun addDroneGroup(
    drones: MutableList<StoredFit.StoredDroneGroup>,
    eveData: EveData,
    fitItem: FitItem
): Boolean {
    // A drone entry without qty fails the fit.
    val quantity = fitItem.quantity
        ?: return false
    val (droneType, mutation) = decodeTypeAndMutation(eveData, fitItem) { eveData.droneTypeOrNull(it) }
        ?: return false
    // The third argument is true only for the first group added to the list.
    drones += StoredFit.StoredDroneGroup(
        droneType.itemId,
        quantity,
        drones.isEmpty(),
        mutation,
    )
    return true
}

private fun addCargoItem(
    cargoItems: MutableList<StoredFit.StoredCargoItem>,
    eveData: EveData,
    itemName: String,
    quantity: Int?
): Boolean {
    // Cargo without qty fails the fit; a qty of zero is accepted as is.
    if (quantity == null) return false
    val itemType = eveData.cargoItemTypeOrNull(itemName)
        ?: return false
    cargoItems += StoredFit.StoredCargoItem(itemType.itemId, quantity)
    return true
}

private fun addImplant(
    implants: MutableList<StoredFit.StoredImplant>,
    eveData: EveData,
    implantName: String
): Boolean {
    val implantType = eveData.implantTypes.getOrNull(implantName)
        ?: return false
    // Imported implants are always enabled.
    implants += StoredFit.StoredImplant(
        implantType.itemId, true
    )
    return true
}

private fun addBooster(
    boosters: MutableList<StoredFit.StoredBooster>,
    eveData: EveData,
    boosterName: String
): Boolean {
    val boosterType = eveData.boosterTypeOrNull(boosterName)
        ?: return false
    // Imported boosters are enabled, with no side-effect penalties active.
    boosters += StoredFit.StoredBooster(
        itemId = boosterType.itemId,
        enabled = true,
        activeSideEffectPenalizedAttributeIds = emptyList(),
    )
    return true
}

// Drops the trailing empty slots; empty slots in between are kept as nulls
private fun Array<StoredFit.StoredModule?>.toModuleList() =
    asList().subList(0, indexOfLast { it != null } + 1)
