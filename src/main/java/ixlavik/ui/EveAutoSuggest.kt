/*
 * Builds name searches over the game data for the pickers. Most lists are indexed once, when
 * EveAutoSuggest is made. Charges per module and implants per slot are built on first request and
 * then cached. Subsystems are indexed anew on each call. Every search orders equal matches by name
 * length and then by name.
 */
package ixlavik.ui

import eve.data.ModuleSlotType
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ModuleType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantSet
import eve.data.types.ImplantType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import ixlavik.utils.AutoSuggest
import ixlavik.utils.StringSearch

/**
 * Suggests game item types (and implant sets) whose names match the words typed so far.
 */
class EveAutoSuggest(private val eveData: EveData) {
    val shipTypes: AutoSuggest<ShipType> = autoSuggestByName(eveData.shipTypes) { it.name }

    val implantTypes: AutoSuggest<ImplantType> = autoSuggestByName(eveData.implantTypes.all) { it.name }

    val implantSets: AutoSuggest<ImplantSet> = autoSuggestByName(eveData.implantSets) { it.displayName }

    /**
     * Only types with a market group are included, and cargoItemTypes reuses this same search.
     */
    val allMarketItems: AutoSuggest<EveItemType> =
        autoSuggestByName(eveData.itemTypes.filter { it.marketGroup != null }) { it.name }

    val droneTypes: AutoSuggest<DroneType> = autoSuggestByName(eveData.droneTypes.filter { it.marketGroup != null }) { it.name }

    val boosterTypes: AutoSuggest<BoosterType> = autoSuggestByName(eveData.boosterTypes) { it.name }

    val environmentTypes: AutoSuggest<EnvironmentType> = autoSuggestByName(eveData.environmentTypes) { it.name }

    /** Anything that can be put in a cargohold. */
    val cargoItemTypes: AutoSuggest<EveItemType> get() = allMarketItems

    /**
     * Builds one search per slot type, eagerly, for every entry of ModuleSlotType, so getValue
     * below cannot miss.
     */
    private val moduleTypesBySlot = ModuleSlotType.entries.associateWith { slotType ->
        autoSuggestByName(eveData.moduleTypes.filter { (it.slotType == slotType) && (it.marketGroup != null) }) { it.name }
    }

    /** The modules of [slotType]. */
    fun moduleTypes(slotType: ModuleSlotType): AutoSuggest<ModuleType> = moduleTypesBySlot.getValue(slotType)

    /**
     * Read and filled only under a lock on the map itself, so concurrent callers share one search
     * per module type.
     */
    private val chargeTypesByModule = mutableMapOf<ModuleType, AutoSuggest<ChargeType>>()

    /** The charges a module of [moduleType] can load. */
    fun chargeTypes(moduleType: ModuleType): AutoSuggest<ChargeType> = synchronized(chargeTypesByModule) {
        chargeTypesByModule.getOrPut(moduleType) { autoSuggestByName(eveData.chargesForModule(moduleType)) { it.name } }
    }

    private val implantTypesBySlot = mutableMapOf<Int, AutoSuggest<ImplantType>>()

    /**
     * The subsystems of [kind] that fit [shipType].
     */
    fun subsystemTypes(shipType: ShipType, kind: SubsystemType.Kind): AutoSuggest<SubsystemType> =
        autoSuggestByName(eveData.subsystemsOf(shipType)[kind]) { it.name }

    /**
     * The implants of [slot] (1 to 10).
     */
    @Composable
    fun rememberForImplantTypes(slot: Int): AutoSuggest<ImplantType> = remember(slot) {
        // remember keeps the search for this slot within this composition, while the map shares it
        // with every caller asking for the same slot.
        synchronized(implantTypesBySlot) {
            implantTypesBySlot.getOrPut(slot) { autoSuggestByName(eveData.implantTypes.inSlot(slot)) { it.name } }
        }
    }
}

/**
 * Suggests [items] by the words of their names, shorter names first among equal matches.
 */
private fun <T> autoSuggestByName(items: Iterable<T>, name: (T) -> String): AutoSuggest<T> {
    // Equal matches sort by name length, then by name: "Abc" comes before "Abcdef", and "Abd"
    // comes after "Abc".
    val search = StringSearch<T>(suggestionComparator = compareBy<T> { name(it).length }.thenBy(name))
    for (item in items)
        search.addItem(item, name(item))
    // The search is filled before query is bound, so every suggestion call sees all the items.
    return AutoSuggest(search::query)
}
