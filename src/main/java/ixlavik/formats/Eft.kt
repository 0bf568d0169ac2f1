/*
 * Converts a stored fit to EFT-style text and reads such text back into a fit. Export writes a
 * "[ship, name]" header, then the low, medium, high and rig racks, subsystems, drones and the
 * optional implants, boosters and cargo. Mutated modules and drones get a " [n]" marker, and the
 * numbered mutation descriptions are listed at the end. Import splits the text into a deque of
 * lines that each reader consumes from the front, pushing back the first line it cannot use for
 * the next reader. Sections must therefore be read in export order, and a shared MutationCounter
 * keeps the markers in step until the trailing descriptions are matched to items by index.
 */
package ixlavik.formats

import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import ixlavik.fits.defaultStoredTacticalMode
import ixlavik.fits.defaultSubsystems
import ixlavik.fitting.items.Module
import ixlavik.storage.StoredFit

/**
 * Export writes this after the charge and before any mutation marker, so import strips the marker
 * first and then looks for this, ignoring case.
 */
private const val OfflineMarker = " /offline"

/** The number of mutation markers read so far, shared by the readers of the racks and the drones. */
private class MutationCounter {
    /**
     * The next marker a reader accepts is " [count + 1]", and the value before incrementing is the
     * zero-based index of that item's description in the trailing list.
     */
    var count = 0
}

context(eveData: EveData)
/**
 * Racks are written in low, medium, high, rig order, the order fitFromEft reads them. The
 * mutations list is shared by the racks and drones, so numbering runs on across sections; trimEnd
 * drops the trailing blank lines.
 */
fun StoredFit.toEft(
    options: EftExportOptions = EftExportOptions.includeAll,
): String {
    val mutations = mutableListOf<EftMutationDescriptor>()
    return buildString {
        val shipType = eveData.shipType(shipTypeId)
        // The header looks like "[ShipName, FitName]"; import strips the brackets and splits on ",
        // ".
        appendLine("[${shipType.name}, $name]")
        appendLine()

        appendModuleRack(eveData, options, mutations, ModuleSlotType.LOW, lowSlotRack)
        appendModuleRack(eveData, options, mutations, ModuleSlotType.MEDIUM, medSlotRack)
        appendModuleRack(eveData, options, mutations, ModuleSlotType.HIGH, highSlotRack)
        appendModuleRack(eveData, options, mutations, ModuleSlotType.RIG, rigs)

        // Written with no blank-slot markers, and nothing at all when the fit has no subsystems.
        appendSubsystems(eveData, subsystems)

        // Each rack already ends with a blank line, so this makes two blank lines before the
        // drones.
        appendLine()
        appendDrones(eveData, options, mutations, droneGroups)
        if (options.implants) {
            appendImplants(eveData, implants)
        }
        if (options.boosters) {
            appendBoosters(eveData, boosters)
        }
        if (options.cargo) {
            appendCargo(eveData, cargoItems)
        }
        if (options.mutatedAttributes) {
            appendMutatedItemDescriptions(mutations)
        }
    }.trimEnd()
}

/**
 * Writes one line per slot: the empty-slot text for a null slot, otherwise "Module, Charge
 * /offline [n]", with each suffix only when it applies. A blank line follows even when the rack
 * has no slots.
 */
private fun StringBuilder.appendModuleRack(
    eveData: EveData,
    options: EftExportOptions,
    mutations: MutableList<EftMutationDescriptor>,
    rack: ModuleSlotType,
    slots: List<StoredFit.StoredModule?>,
) {
    for (module in slots) {
        if (module == null) {
            appendLine(rack.emptySlot())
        } else {
            val baseType = eveData.moduleType(module.itemId)
            append(baseType.name)
            if (options.loadedCharges) {
                // Written only when the module holds a charge and charges are being exported.
                module.chargeId?.let(eveData::chargeType)?.let { charge ->
                    append(", ")
                    append(charge.name)
                }
            }
            if (module.state == Module.State.OFFLINE) {
                append(OfflineMarker)
            }
            if (options.mutatedAttributes && module.mutation != null) {
                mutations += mutationDescriptor(eveData, module)
                // The number is the list size after adding, so the first mutated item is [1] and
                // the number equals its description's position plus one.
                append(" [${mutations.size}]")
            }
            appendLine()
        }
    }

    appendLine()
}

/**
 * Reads every kind in enum order, so the map is expected to hold a subsystem for each kind.
 */
private fun StringBuilder.appendSubsystems(eveData: EveData, subsystems: ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>?) {
    subsystems ?: return

    for (kind in SubsystemType.Kind.entries) {
        val storedSubsystem = subsystems[kind]
        val subsystemType = eveData.subsystemType(storedSubsystem.itemId)
        appendLine(subsystemType.name)
    }
    appendLine()
}

/**
 * Each group is written as "Name xN"; the blank line after the section is only written when there
 * are drones.
 */
private fun StringBuilder.appendDrones(
    eveData: EveData,
    options: EftExportOptions,
    mutations: MutableList<EftMutationDescriptor>,
    drones: Collection<StoredFit.StoredDroneGroup>
) {
    for (droneGroup in drones) {
        val baseType = eveData.droneType(droneGroup.itemId)
        append("${baseType.name} x${droneGroup.size}")
        if (options.mutatedAttributes && droneGroup.mutation != null) {
            mutations += mutationDescriptor(eveData, droneGroup)
            append(" [${mutations.size}]")
        }
        appendLine()
    }
    if (drones.isNotEmpty()) {
        appendLine()
    }
}

/**
 * Implants, boosters and cargo follow the same pattern: one line per item and a trailing blank
 * line only when the list is non-empty.
 */
private fun StringBuilder.appendImplants(eveData: EveData, implants: Collection<StoredFit.StoredImplant>) {
    for (implant in implants) {
        val implantType = eveData.implantTypes[implant.itemId]
        appendLine(implantType.name)
    }
    if (implants.isNotEmpty()) {
        appendLine()
    }
}

private fun StringBuilder.appendBoosters(eveData: EveData, boosters: Collection<StoredFit.StoredBooster>) {
    for (booster in boosters) {
        val boosterType = eveData.boosterType(booster.itemId)
        appendLine(boosterType.name)
    }
    if (boosters.isNotEmpty()) {
        appendLine()
    }
}

private fun StringBuilder.appendCargo(
    eveData: EveData,
    cargoItems: Collection<StoredFit.StoredCargoItem>,
) {
    for (cargoItem in cargoItems) {
        val itemType = eveData.cargoItemType(cargoItem.itemId)
        // Uses the same "Name xN" form as drones, which readCargoItems splits at the last 'x'.
        append("${itemType.name} x${cargoItem.amount}").appendLine()
    }
    if (cargoItems.isNotEmpty()) {
        appendLine()
    }
}

/**
 * Each description is prefixed "[k] " with k from 1, matching the marker written for the item at
 * that position, followed by the descriptor's string form.
 */
private fun StringBuilder.appendMutatedItemDescriptions(mutations: MutableList<EftMutationDescriptor>) {
    if (mutations.isEmpty()) return
    appendLine()
    for ((index, mutationDesc) in mutations.withIndex()) {
        append("[${index + 1}] ")
        appendLine(mutationDesc)
    }
}

/**
 * This exact text is also what readModuleRack compares against, ignoring case, to detect an empty
 * slot of a given rack.
 */
fun ModuleSlotType.emptySlot() = when (this) {
    ModuleSlotType.HIGH -> "[Empty High slot]"
    ModuleSlotType.MEDIUM -> "[Empty Med slot]"
    ModuleSlotType.LOW -> "[Empty Low slot]"
    ModuleSlotType.RIG -> "[Empty Rig slot]"
}

/**
 * Any exception thrown while reading, such as an unknown ship or a malformed header, is caught by
 * runCatching and turns into a null result.
 */
fun fitFromEft(eveData: EveData, text: String): StoredFit? {
    val mutationCount = MutationCounter()
    // The deque is consumed front to back; readers put back the line that ends their section with
    // addFirst.
    val deque = ArrayDeque(text.lines())
    return runCatching {
        val (shipType, fitName) = readShipTypeAndFitName(deque, eveData)
        val usesSubsystems = shipType.usesSubsystems
        // For ships with subsystems the low, medium and high racks get no expected size, so their
        // capacity falls back to the slot type's maximum.
        val lowSlotRack = readModuleRack(deque, mutationCount, eveData, ModuleSlotType.LOW, shipType.fitting.slots.low.takeUnless { usesSubsystems })
        val medSlotRack = readModuleRack(deque, mutationCount, eveData, ModuleSlotType.MEDIUM, shipType.fitting.slots.med.takeUnless { usesSubsystems })
        val highSlotRack = readModuleRack(deque, mutationCount, eveData, ModuleSlotType.HIGH, shipType.fitting.slots.high.takeUnless { usesSubsystems })
        // Rig lines can carry mutation markers that advance the counter, but rigs are converted
        // with no descriptions, so they stay unmutated.
        val rigs = readModuleRack(deque, mutationCount, eveData, ModuleSlotType.RIG, shipType.fitting.slots.rig)
        val subsystems = if (shipType.usesSubsystems) {
            readSubsystems(deque, eveData, shipType)
        } else null
        val drones = readDrones(deque, mutationCount, eveData)
        val implants = readImplants(deque, eveData)
        val boosters = readBoosters(deque, eveData)
        val cargoItems = readCargoItems(deque, eveData)
        // Descriptions come after every other section, so markers are only resolved to
        // descriptions once all items are read.
        val mutations = readMutations(deque)
        StoredFit.new(
            shipType = shipType,
            tacticalMode = eveData.defaultStoredTacticalMode(shipType),
            subsystems = subsystems,
            highSlotRack = toStoredModules(highSlotRack, eveData, mutations),
            medSlotRack = toStoredModules(medSlotRack, eveData, mutations),
            lowSlotRack = toStoredModules(lowSlotRack, eveData, mutations),
            rigs = toStoredModules(rigs, eveData, null),
            droneGroups = toStoredDrones(drones, eveData, mutations),
            cargoItems = cargoItems,
            implants = implants,
            boosters = boosters,
            name = fitName,
        )
    }.getOrNull()
}

/**
 * Turns ids into names for export: the base type name, the mutaplasmid name and each attribute
 * name with its value, in stored order.
 */
private fun mutationDescriptor(
    eveData: EveData,
    baseType: EveItemType,
    mutation: StoredFit.StoredMutation,
): EftMutationDescriptor {
    val mutaplasmid = eveData.mutaplasmid(mutation.mutaplasmidId)
    return EftMutationDescriptor(
        baseType.name,
        mutaplasmid.name,
        mutation.attributeIdsAndValues.map { (attrId, value) ->
            eveData.attributes[attrId].name to value
        },
    )
}

private fun mutationDescriptor(
    eveData: EveData,
    storedModule: StoredFit.StoredModule
): EftMutationDescriptor {
    // Callers check for a mutation before calling, so this throws only if an unmutated item is
    // passed.
    val mutation = storedModule.mutation ?: throw IllegalArgumentException("$storedModule is not mutated")
    return mutationDescriptor(
        eveData,
        eveData.moduleType(storedModule.itemId),
        mutation
    )
}

private fun mutationDescriptor(
    eveData: EveData,
    storedDroneGroup: StoredFit.StoredDroneGroup
): EftMutationDescriptor {
    val mutation = storedDroneGroup.mutation ?: throw IllegalArgumentException("$storedDroneGroup is not mutated")
    return mutationDescriptor(
        eveData,
        eveData.droneType(storedDroneGroup.itemId),
        mutation
    )
}

/**
 * Splits the text into lines and parses them as one description, returning null when the form does
 * not match.
 */
fun String.toEftMutationDescriptor(): EftMutationDescriptor? = toEftMutationDescriptor(lines())


/**
 * Expects exactly three lines: base type name, mutaplasmid name and "Name value, Name value". Each
 * pair must split on one space into exactly two parts with a parseable double. Otherwise the
 * return inside map leaves the whole function with null. For example "  AttrA 1.5, AttrB 2" gives
 * AttrA to 1.5 and AttrB to 2.0.
 */
private fun toEftMutationDescriptor(lines: List<String>): EftMutationDescriptor? {
    if (lines.size != 3)
        return null

    // Not trimmed, so when readMutations passes its lines this still carries the "[n] " prefix;
    // applying a mutation uses only the mutaplasmid name and attributes.
    val baseTypeName = lines[0]
    val mutaplasmidName = lines[1].trimStart()
    val attrLine = lines[2].trimStart()
    val attributeNamesAndValues = attrLine.split(",").map { attrNameAndValue ->
        val parts = attrNameAndValue.trim().split(" ")
        if (parts.size != 2)
            return null
        val attrName = parts[0]
        val value = parts[1].toDoubleOrNull() ?: return null
        attrName to value
    }
    return EftMutationDescriptor(baseTypeName, mutaplasmidName, attributeNamesAndValues)
}

/**
 * An unknown module is stored as a null slot, yet its marker still advances the counter so later
 * markers keep matching.
 */
private fun appendModule(
    modules: MutableList<PossiblyMutated<StoredFit.StoredModule>?>,
    mutationCount: MutationCounter,
    module: StoredFit.StoredModule?,
    mutationIndex: Int?,
) {
    modules += module?.let { PossiblyMutated(it, mutationIndex) }
    if (mutationIndex != null) {
        mutationCount.count++
    }
}

private fun appendDrone(
    drones: MutableList<PossiblyMutated<StoredFit.StoredDroneGroup>>,
    mutationCount: MutationCounter,
    drone: StoredFit.StoredDroneGroup,
    mutationIndex: Int?,
) {
    drones += PossiblyMutated(drone, mutationIndex)
    if (mutationIndex != null) {
        mutationCount.count++
    }
}

/**
 * Skips leading blank lines, then treats the first line as the header. Too few ", " parts throws
 * during destructuring, and parts past the second are ignored, so a fit name containing ", " is
 * cut at that point. An empty input throws.
 */
private fun readShipTypeAndFitName(deque: ArrayDeque<String>, eveData: EveData): Pair<ShipType, String> {
    while (deque.isNotEmpty()) {
        val line = deque.removeFirst()
        if (line.isBlank()) {
            continue
        }
        val (shipTypeName, fitName) = line.substring(1, line.length - 1).split(", ")
        val shipType = eveData.shipTypeOrNull(shipTypeName)
            ?: throw IllegalArgumentException("Unknown ship type: $shipTypeName")
        return shipType to fitName
    }
    throw IllegalArgumentException("Missing ship type and fit name")
}

/**
 * Reads lines into the rack until a line belongs to another section, pushes that line back and
 * stops. Capacity is the expected size or else the slot type's maximum.
 */
private fun readModuleRack(
    deque: ArrayDeque<String>,
    mutationCount: MutationCounter,
    eveData: EveData,
    slotType: ModuleSlotType,
    expectedSize: Int?,
): List<PossiblyMutated<StoredFit.StoredModule>?> {
    val modules = ArrayList<PossiblyMutated<StoredFit.StoredModule>?>(expectedSize ?: slotType.maxSlotCount)
    while (deque.isNotEmpty()) {
        val originalLine = deque.removeFirst()
        var line = originalLine
        if (line.isBlank()) {
            continue
        }

        // Any line starting "[Empty" is treated as an empty-slot marker, never as a module name.
        if (line.startsWith("[Empty", ignoreCase = true)) {
            if (line.equals(slotType.emptySlot(), ignoreCase = true)) {
                modules += null
            } else {
                // An empty slot of another rack ends this one
                deque.addFirst(originalLine)
                break
            }
            continue
        }

        var mutationIndex: Int? = null
        // Only the next number is recognised. With count 1 it looks for " [2]" and records index
        // 1, the second description; a marker with any other number stays in the name and the
        // lookup then fails.
        val mutationIndexString = " [${mutationCount.count + 1}]"
        line = if (line.endsWith(mutationIndexString))  {
            mutationIndex = mutationCount.count
            line.take(line.length - mutationIndexString.length)
        } else line

        val isOffline = line.endsWith(OfflineMarker, ignoreCase = true)
        line = if (isOffline) {
            line.take(line.length - OfflineMarker.length)
        } else line

        // The appended comma guarantees at least two parts: "Name" gives "Name" and an empty
        // charge, and "Name, Charge" gives both.
        val (moduleName, chargeName) = (line + ",").split(",").map(String::trim)
        val moduleType = eveData.moduleTypeOrNull(moduleName)
        if (moduleType == null) {
            // An unknown module still takes up a slot while the rack has room for it
            if (modules.size < (expectedSize ?: slotType.maxSlotCount)) {
                appendModule(modules, mutationCount, null, mutationIndex)
            } else {
                deque.addFirst(originalLine)
                break
            }
            continue
        }

        // A known module of another slot type belongs to a later rack, so it is left for that
        // reader.
        if (moduleType.slotType != slotType) {
            deque.addFirst(originalLine)
            break
        }
        // An unknown charge name is dropped and the module is kept without a charge.
        val chargeType = if (chargeName.isNotEmpty()) {
            eveData.chargeTypeOrNull(chargeName)
        } else null
        val module = StoredFit.StoredModule(
            itemId = moduleType.itemId,
            enabled = !moduleType.isRig || !isOffline,
            state = eveData.importedState(moduleType, isOffline),
            chargeId = chargeType?.itemId,
            mutation = null,
            extraAttributes = eveData.importedExtraAttributes(moduleType)
        )
        appendModule(modules, mutationCount, module, mutationIndex)
    }

    return modules
}

/**
 * Collects subsystems by kind until a line is not a subsystem name, which is pushed back. A
 * repeated kind keeps the last one read.
 */
private fun readSubsystems(
    deque: ArrayDeque<String>,
    eveData: EveData,
    shipType: ShipType
): ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem> {
    val subsystemTypeByKind = mutableMapOf<SubsystemType.Kind, SubsystemType>()
    while (deque.isNotEmpty()) {
        val line = deque.removeFirst()
        if (line.isBlank() || line == "[Empty Subsystem slot]") {
            continue
        }
        val type = eveData.subsystemTypeOrNull(line)
        if (type == null) {
            deque.addFirst(line)
            break
        }
        subsystemTypeByKind[type.kind] = type
        if (subsystemTypeByKind.size == SubsystemType.Kind.entries.size) {
            // Once every kind is found, one more line is removed, which in exported text is the
            // blank line after the subsystems.
            deque.removeFirstOrNull()
            break
        }
    }

    // Defaults are only computed if some kind is missing from the text.
    val defaultSubsystemTypeByKind by lazy { eveData.defaultSubsystems(shipType) }

    return valueByEnum { kind: SubsystemType.Kind ->
        val type = subsystemTypeByKind[kind] ?: defaultSubsystemTypeByKind[kind]
        StoredFit.StoredSubsystem(type.itemId)
    }
}

/**
 * Reads "Name xN" groups until two blank lines in a row or a line that does not parse as a drone
 * group, which is pushed back.
 */
private fun readDrones(
    deque: ArrayDeque<String>,
    mutationCount: MutationCounter,
    eveData: EveData,
): List<PossiblyMutated<StoredFit.StoredDroneGroup>> {
    val drones = mutableListOf<PossiblyMutated<StoredFit.StoredDroneGroup>>()
    var skippedEmptyLines = 0
    while (deque.isNotEmpty()) {
        val line = deque.removeFirst()
        if (line.isBlank()) {
            // Two empty lines in a row mean the end of the section
            if (++skippedEmptyLines == 2) {
                break
            }
            continue
        }
        skippedEmptyLines = 0

        var mutationIndex: Int? = null
        val mutationIndexString = " [${mutationCount.count + 1}]"
        val droneTypeAndAmountString = if (line.endsWith(mutationIndexString))  {
            mutationIndex = mutationCount.count
            line.dropLast(mutationIndexString.length)
        } else line

        val (droneName, amountString) = droneTypeAndAmountString.lastIndexOf('x').let { index ->
            if (index <= 0) {
                deque.addFirst(line)
                break
            }
            // The name is cut one character before the 'x' to drop the space: "Name x5" gives
            // "Name" and "5".
            droneTypeAndAmountString.take(index - 1) to droneTypeAndAmountString.substring(index + 1)
        }
        val amount = amountString.toIntOrNull()
        val droneType = eveData.droneTypeOrNull(droneName)
        if (amount == null || droneType == null) {
            deque.addFirst(line)
            break
        }
        val droneGroup = StoredFit.StoredDroneGroup(
            droneType.itemId,
            amount,
            active = drones.isEmpty(),
            mutation = null
        )
        appendDrone(drones, mutationCount, droneGroup, mutationIndex)
    }

    return drones
}

/**
 * Each non-blank line must be an implant name; the first other line is pushed back and ends the
 * list, and every implant read is stored enabled.
 */
private fun readImplants(
    deque: ArrayDeque<String>,
    eveData: EveData,
): MutableList<StoredFit.StoredImplant> {
    val implants = mutableListOf<StoredFit.StoredImplant>()
    while (deque.isNotEmpty()) {
        val line = deque.removeFirst()
        if (line.isBlank()) {
            continue
        }
        val implantType = eveData.implantTypes.getOrNull(line)
        if (implantType == null) {
            deque.addFirst(line)
            break
        }
        implants += StoredFit.StoredImplant(implantType.itemId, enabled = true)
    }
    return implants
}

/**
 * Like readImplants; boosters are stored enabled with no active side effects.
 */
private fun readBoosters(
    deque: ArrayDeque<String>,
    eveData: EveData,
): MutableList<StoredFit.StoredBooster> {
    val boosters = mutableListOf<StoredFit.StoredBooster>()
    while (deque.isNotEmpty()) {
        val line = deque.removeFirst()
        if (line.isBlank()) {
            continue
        }
        val boosterType = eveData.boosterTypeOrNull(line)
        if (boosterType == null) {
            deque.addFirst(line)
            break
        }
        boosters += StoredFit.StoredBooster(boosterType.itemId, enabled = true, activeSideEffectPenalizedAttributeIds = emptyList())
    }
    return boosters
}

/**
 * Parses lines the same way as readDrones, without mutation markers, and stops at the first line
 * whose name or amount fails, pushing it back.
 */
private fun readCargoItems(
    deque: ArrayDeque<String>,
    eveData: EveData,
): MutableList<StoredFit.StoredCargoItem> {
    val cargoItems by lazy { mutableListOf<StoredFit.StoredCargoItem>() }
    while (deque.isNotEmpty()) {
        val line = deque.removeFirst()
        if (line.isBlank()) {
            continue
        }
        val index = line.lastIndexOf('x')
        if (index <= 0) {
            deque.addFirst(line)
            break
        }
        val itemName = line.take(index - 1)
        val amountString = line.substring(index + 1)
        val amount = amountString.toIntOrNull()
        val cargoItemType = eveData.cargoItemTypeOrNull(itemName)
        if (amount == null || cargoItemType == null) {
            deque.addFirst(line)
            break
        }
        cargoItems += StoredFit.StoredCargoItem(cargoItemType.itemId, amount)
    }
    return cargoItems
}

/**
 * Reads groups of three non-blank lines; the first line of each must start with "[k] ", k being
 * one more than the descriptions read so far. The first short, misnumbered or unparsable group
 * ends reading, and its lines are already consumed. No descriptions gives null.
 */
private fun readMutations(deque: ArrayDeque<String>): List<EftMutationDescriptor>? = buildList {
    while (deque.isNotEmpty()) {
        val mutationDescLines = buildList<String>(3) {
            while (deque.isNotEmpty() && size < 3) {
                // Blank lines are skipped without counting toward the three.
                val line = deque.removeFirst().takeIf(String::isNotBlank) ?: continue
                add(line)
            }
        }
        if (mutationDescLines.size != 3)
            break

        val indexText = "[${size + 1}] "
        if (!mutationDescLines[0].startsWith(indexText)) {
            break
        }

        val mutationDesc = toEftMutationDescriptor(mutationDescLines) ?: break
        add(mutationDesc)
    }
}.takeIf(List<*>::isNotEmpty)

/**
 * An unknown mutaplasmid name leaves the module unmutated, and attributes with unknown names are
 * dropped; every other field is copied.
 */
private fun mutatedWith(
    module: StoredFit.StoredModule,
    eveData: EveData,
    mutationDesc: EftMutationDescriptor,
): StoredFit.StoredModule {
    val mutaplasmid = eveData.mutaplasmidOrNull(mutationDesc.mutaplasmidName) ?: return module
    return StoredFit.StoredModule(
        itemId = module.itemId,
        enabled = module.enabled,
        state = module.state,
        chargeId = module.chargeId,
        mutation = StoredFit.StoredMutation(
            mutaplasmid.id,
            attributeIdsAndValues = mutationDesc.attributeNamesAndValues.mapNotNull { (attrName, value) ->
                eveData.attributes[attrName]?.let { attr ->
                    attr.id to value
                }
            }
        ),
        extraAttributes = module.extraAttributes
    )
}

/**
 * Same rules as for modules: unknown mutaplasmid leaves the group as is, unknown attribute names
 * are dropped.
 */
private fun mutatedWith(
    droneGroup: StoredFit.StoredDroneGroup,
    eveData: EveData,
    mutationDesc: EftMutationDescriptor,
): StoredFit.StoredDroneGroup {
    val mutaplasmid = eveData.mutaplasmidOrNull(mutationDesc.mutaplasmidName) ?: return droneGroup
    return StoredFit.StoredDroneGroup(
        itemId = droneGroup.itemId,
        size = droneGroup.size,
        active = droneGroup.active,
        mutation = StoredFit.StoredMutation(
            mutaplasmid.id,
            attributeIdsAndValues = mutationDesc.attributeNamesAndValues.mapNotNull { (attrName, value) ->
                eveData.attributes[attrName]?.let { attr ->
                    attr.id to value
                }
            }
        )
    )
}

/**
 * Empty slots stay null. A module without a marker, or whose index has no description in the list,
 * is returned unchanged.
 */
private fun toStoredModules(
    mutated: List<PossiblyMutated<StoredFit.StoredModule>?>,
    eveData: EveData,
    mutations: List<EftMutationDescriptor>?,
): List<StoredFit.StoredModule?> {
    return mutated.map { item ->
        val (module, mutationIndex) = item ?: return@map null
        if (mutationIndex == null || mutations == null)
            return@map module

        val mutationDesc = mutations.getOrNull(mutationIndex) ?: return@map module
        mutatedWith(module, eveData, mutationDesc)
    }
}

/**
 * Same matching as toStoredModules: a group gets its mutation only when its index has a
 * description.
 */
private fun toStoredDrones(
    drones: List<PossiblyMutated<StoredFit.StoredDroneGroup>>,
    eveData: EveData,
    mutations: List<EftMutationDescriptor>?
): List<StoredFit.StoredDroneGroup> {
    return drones.map { item ->
        val (droneGroup, mutationIndex) = item
        if (mutationIndex == null || mutations == null)
            return@map droneGroup

        val mutationDesc = mutations.getOrNull(mutationIndex) ?: return@map droneGroup
        mutatedWith(droneGroup, eveData, mutationDesc)
    }
}
