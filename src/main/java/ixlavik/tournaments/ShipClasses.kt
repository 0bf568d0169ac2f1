/*
 * Classifies modules and ships by their exact group names. A fixed set of group names marks remote
 * repairers. A group-name table gives each ship a size class, and logistics hulls in frigate or
 * cruiser groups are shifted to the logistics classes. Ships whose group is not in the table get
 * OTHER.
 */
package ixlavik.tournaments

import eve.data.EveData
import eve.data.types.ModuleType
import eve.data.types.ShipType

/**
 * Names are matched exactly, so a repairer whose group is not listed is not counted as remote.
 */
private val RemoteRepairerGroupNames = setOf(
    "Remote Armor Repairer",
    "Remote Shield Booster",
    "Remote Hull Repairer",
    "Ancillary Remote Armor Repairer",
    "Ancillary Remote Shield Booster",
    "Mutadaptive Remote Armor Repairer",
)

/**
 * Whether the module repairs another ship's shield, armor or hull.
 */
@Suppress("UnusedReceiverParameter")
fun EveData.isRemoteRepairer(moduleType: ModuleType): Boolean = moduleType.group.name in RemoteRepairerGroupNames

/**
 * The size class of a ship, by which some tournaments price duplicates.
 */
enum class ShipSizeClass {
    CORVETTE, INDUSTRIAL, FRIGATE, LOGI_FRIGATE, DESTROYER, CRUISER, LOGI_CRUISER, BATTLECRUISER, BATTLESHIP, OTHER
}

/**
 * The keys must equal ship group names exactly; any group not listed here makes getSizeClass
 * return OTHER.
 */
private val SizeClassByGroupName: Map<String, ShipSizeClass> = buildMap {
    put("Corvette", ShipSizeClass.CORVETTE)
    for (group in listOf("Industrial", "Hauler", "Deep Space Transport", "Blockade Runner", "Mining Barge", "Exhumer"))
        put(group, ShipSizeClass.INDUSTRIAL)
    for (group in listOf("Frigate", "Assault Frigate", "Interceptor", "Covert Ops", "Stealth Bomber",
            "Electronic Attack Ship", "Expedition Frigate", "Prototype Exploration Ship"))
        put(group, ShipSizeClass.FRIGATE)
    put("Logistics Frigate", ShipSizeClass.LOGI_FRIGATE)
    for (group in listOf("Destroyer", "Interdictor", "Tactical Destroyer", "Command Destroyer"))
        put(group, ShipSizeClass.DESTROYER)
    for (group in listOf("Cruiser", "Heavy Assault Cruiser", "Heavy Interdiction Cruiser", "Force Recon Ship",
            "Combat Recon Ship", "Strategic Cruiser", "Flag Cruiser"))
        put(group, ShipSizeClass.CRUISER)
    // Ships of the group named Logistics map straight to LOGI_CRUISER and keep it in getSizeClass.
    put("Logistics", ShipSizeClass.LOGI_CRUISER)
    for (group in listOf("Combat Battlecruiser", "Attack Battlecruiser", "Command Ship"))
        put(group, ShipSizeClass.BATTLECRUISER)
    for (group in listOf("Battleship", "Black Ops", "Marauder"))
        put(group, ShipSizeClass.BATTLESHIP)
}

/**
 * The tech 1 hulls whose role is logistics, though their group is the plain frigate or cruiser one.
 */
private val Tech1LogisticsShipNames = setOf(
    "Bantam", "Burst", "Inquisitor", "Navitas",
    "Augoror", "Exequror", "Osprey", "Scythe",
)

context(eveData: EveData)
fun ShipType.getSizeClass(): ShipSizeClass {
    // An unlisted group returns OTHER before the logistics check, even for a logistics hull.
    val sizeClass = SizeClassByGroupName[group.name] ?: return ShipSizeClass.OTHER
    return when {
        // Example: an Osprey in the Cruiser group maps to CRUISER, and isLogistics is true by its
        // name, so it becomes LOGI_CRUISER. A logistics ship of another class falls to the else
        // branch unchanged.
        !isLogistics(eveData, this) -> sizeClass
        sizeClass == ShipSizeClass.FRIGATE -> ShipSizeClass.LOGI_FRIGATE
        sizeClass == ShipSizeClass.CRUISER -> ShipSizeClass.LOGI_CRUISER
        else -> sizeClass
    }
}

/**
 * Whether the ship's role is logistics (remote repair).
 */
@Suppress("UNUSED_PARAMETER")
fun isLogistics(eveData: EveData, shipType: ShipType): Boolean =
    (shipType.group.name == "Logistics") || (shipType.group.name == "Logistics Frigate") || (shipType.name in Tech1LogisticsShipNames)
