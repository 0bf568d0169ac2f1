/*
 * Describes how each kind of market item is sorted and laid out as a grid row. Each EveItemKind
 * pairs a cast from the general EveItemType to its specific type with column headers, widths and
 * alignments, a sort order built from EveData, and a composable that draws the row's cells. The
 * companion builds a fixed set of kinds by chaining shared comparator pieces with then, and
 * exposes them through typed getters. Callers sort with itemComparator and draw with ItemRow, and
 * both pass each item through the kind's cast first, so items must be of the kind's type.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.widgets.GridScope

import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.ImplantType
import eve.data.types.MiscItemType
import eve.data.types.ModuleType
import eve.data.types.ShipType

import ixlavik.fitting.utils.associateWithIndex
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.metaGroupOrder

/**
 * columnWidths and columnAlignments hold one entry per column, with the icon first and the name
 * second. Every kind below keeps the two lists the same length, and columnNames matches that
 * length when it is not null. The comparator is typed Comparator<in T> so that shared
 * Comparator<EveItemType> pieces fit any kind.
 */
class EveItemKind<T : EveItemType>(
    private val name: String,
    private val cast: (EveItemType) -> T,
    val columnNames: List<String?>?,
    val columnWidths: List<Dp>,
    val columnAlignments: List<Alignment>,
    private val comparator: (EveData) -> Comparator<in T>,
    private val itemCells: @Composable GridScope.GridRowScope.(T) -> Unit,
) {
    companion object {
        /**
         * Leaves room for the icon plus xxsmall spacing on both sides.
         */
        private val IconWidth = IxlavikTheme.sizes.marketTreeItemIconSize + IxlavikTheme.spacing.xxsmall * 2

        /**
         * Built per call because the race objects come from EveData. A race that has no entry in
         * racesOrder gives a null key, and compareBy puts null before every non-null key.
         */
        private fun Race(eveData: EveData): Comparator<EveItemType> {
            val races = eveData.races
            val racesOrder = associateWithIndex(listOf(races.amarr, races.caldari, races.gallente, races.minmatar, races.ore, races.pirate, races.jove, races.triglavian))
            return compareBy { racesOrder[it.race] }
        }

        private val MetaLevel: Comparator<EveItemType> = compareBy { it.metaLevel }
        /**
         * Items without a meta group, or whose group has no entry in metaGroupOrder, get a null
         * key and sort first.
         */
        private val MetaGroup: Comparator<EveItemType> = compareBy { it.metaGroupId?.let { metaGroupOrder[it] } }
        private val ItemName: Comparator<EveItemType> = compareBy { it.name }
        /**
         * Civilian modules get the key -1, non-modules 0 and all other modules 1, so civilian
         * modules come before everything else.
         */
        private val CivilianModulesFirst: Comparator<EveItemType> = compareBy { if (it is ModuleType) if (it.name.contains("Civilian")) -1 else 1 else 0 }
        private val Volume: Comparator<EveItemType> = compareBy { it.volume }
        /**
         * false sorts before true, so drones without "Integrated" in the name come first.
         */
        private val IsIntegratedDrone: Comparator<EveItemType> = compareBy { it.name.contains("Integrated") }
        /**
         * Groups variants under their parent's name, looking the parent up through EveData on
         * every comparison. Items with no parent get a null key and come first.
         */
        private fun VariationParentName(eveData: EveData): Comparator<EveItemType> {
            return compareBy { it.variationParentTypeId?.let { parentId -> eveData.itemType(parentId).name } }
        }

        private fun LogiDroneRepType(eveData: EveData): Comparator<EveItemType> {
            // Non-drones get a null key and sort first, and drones are ordered by the value that
            // repairedLayerOf returns.
            return compareBy { (it as? DroneType)?.let { drone -> eveData.repairedLayerOf(drone) } }
        }
        private val DroneEwarType: Comparator<EveItemType> = compareBy { it.name.getEwarType() }

        // The word just before the first '-' in the name, or an empty string if there is none
        private fun String.getEwarType(): String {
            val end = indexOf('-')
            if (end == -1) return ""
            // Searches backward from the dash, so for "Alpha Beta-200" start is the space after
            // Alpha and the result is "Beta".
            val start = lastIndexOf(' ', end)
            if (start == -1) return ""
            return substring(start + 1, end)
        }

        /**
         * Ships sort by meta group, then race, then name, and the three 40.dp columns are headed
         * High, Med and Low.
         */
        private val Ship = EveItemKind(
            name = "Ship",
            cast = { eveItemType -> eveItemType as ShipType },
            columnNames = listOf(null, null, "High", "Med", "Low"),
            columnWidths = listOf(IconWidth, Dp.Unspecified, 40.dp, 40.dp, 40.dp),
            columnAlignments = listOf(Alignment.Center, Alignment.CenterStart, Alignment.CenterEnd, Alignment.CenterEnd, Alignment.CenterEnd),
            comparator = { eveData -> MetaGroup.then(Race(eveData)).then(ItemName) },
            itemCells = ComposableSingletonsMarketGroupItemsList.shipItemCells,
        )

        /**
         * Eight keys are applied in turn, each one only breaking ties left by the keys before it,
         * and the name comes last.
         */
        private val Drone = EveItemKind(
            name = "Drone",
            cast = { eveItemType -> eveItemType as DroneType },
            columnNames = null,
            columnWidths = listOf(IconWidth, Dp.Unspecified),
            columnAlignments = listOf(Alignment.Center, Alignment.CenterStart),
            comparator = { eveData ->
                LogiDroneRepType(eveData)
                    .then(MetaGroup)
                    .then(MetaLevel)
                    .then(IsIntegratedDrone)
                    .then(Race(eveData))
                    .then(DroneEwarType)
                    .then(Volume)
                    .then(ItemName)
            },
            itemCells = ComposableSingletonsMarketGroupItemsList.droneItemCells,
        )

        /**
         * Sorted first by implant slot index, and this lambda ignores EveData.
         */
        private val AttributeEnhancer = EveItemKind(
            name = "Attribute Enhancers",
            cast = { eveItemType -> eveItemType as ImplantType },
            columnNames = listOf(null, null, "Bonus"),
            columnWidths = listOf(IconWidth, Dp.Unspecified, 80.dp),
            columnAlignments = listOf(Alignment.Center, Alignment.CenterStart, Alignment.CenterEnd),
            comparator = {
                compareBy<ImplantType> { it.slotIndex }
                    .then(MetaLevel)
                    .then(ItemName)
            },
            itemCells = ComposableSingletonsMarketGroupItemsList.implantItemCells,
        )

        /**
         * Civilian modules lead, and variants are then grouped under their parent's name before
         * meta group, meta level and name are compared.
         */
        private val Module = EveItemKind(
            name = "Module",
            cast = { eveItemType -> eveItemType as ModuleType },
            columnNames = listOf(null, null, "Slot", "Power", "CPU"),
            columnWidths = listOf(IconWidth, Dp.Unspecified, 60.dp, 60.dp, 60.dp),
            columnAlignments = listOf(Alignment.Center, Alignment.CenterStart, Alignment.CenterStart, Alignment.CenterEnd, Alignment.CenterEnd),
            comparator = { eveData -> CivilianModulesFirst.then(VariationParentName(eveData)).then(MetaGroup).then(MetaLevel).then(ItemName) },
            itemCells = ComposableSingletonsMarketGroupItemsList.moduleItemCells,
        )

        private val Rig = EveItemKind(
            name = "Rig",
            cast = { eveItemType -> eveItemType as ModuleType },
            columnNames = listOf(null, null, "Calibration"),
            columnWidths = listOf(IconWidth, Dp.Unspecified, 80.dp),
            columnAlignments = listOf(Alignment.Center, Alignment.CenterStart, Alignment.CenterEnd),
            comparator = { eveData -> VariationParentName(eveData).then(MetaLevel).then(ItemName) },
            itemCells = ComposableSingletonsMarketGroupItemsList.rigItemCells,
        )

        /**
         * Sorted only by meta group and volume, with no name key to break ties.
         */
        private val CapBoosterCharge = EveItemKind(
            name = "Cap Booster Charges",
            cast = { eveItemType -> eveItemType as ChargeType },
            columnNames = listOf(null, null, "Volume (m³)"),
            columnWidths = listOf(IconWidth, Dp.Unspecified, 100.dp),
            columnAlignments = listOf(Alignment.Center, Alignment.CenterStart, Alignment.CenterEnd),
            comparator = { MetaGroup.then(compareBy { it.volume }) },
            itemCells = ComposableSingletonsMarketGroupItemsList.capBoosterChargeItemCells,
        )

        private val Other = EveItemKind(
            name = "Other",
            cast = { eveItemType -> eveItemType },
            columnNames = null,
            columnWidths = listOf(IconWidth, Dp.Unspecified),
            columnAlignments = listOf(Alignment.Center, Alignment.CenterStart),
            comparator = { MetaGroup.then(MetaLevel).then(ItemName) },
            itemCells = ComposableSingletonsMarketGroupItemsList.eveItemCells,
        )

        /**
         * Reuses Other's layout and cells but sorts by the name with its digits removed, then by
         * maximumShipsJumped. For example, "Gate 5" and "Gate 10" share the key "Gate " and fall
         * back to that number.
         */
        private val Filaments = EveItemKind(
            name = "Filaments",
            cast = { eveItemType -> eveItemType as MiscItemType },
            columnNames = Other.columnNames,
            columnWidths = Other.columnWidths,
            columnAlignments = Other.columnAlignments,
            comparator = { compareBy<EveItemType> { it.name.filterNot { c -> c.isDigit() } }.thenBy { (it as MiscItemType).maximumShipsJumped } },
            itemCells = Other.itemCells,
        )

        /**
         * Read-only typed access to the private kinds; other is typed EveItemType because its cast
         * returns the item unchanged.
         */
        val ship: EveItemKind<ShipType> get() = Ship
        val drone: EveItemKind<DroneType> get() = Drone
        val attributeEnhancer: EveItemKind<ImplantType> get() = AttributeEnhancer
        val module: EveItemKind<ModuleType> get() = Module
        val rig: EveItemKind<ModuleType> get() = Rig
        val capBoosterCharge: EveItemKind<ChargeType> get() = CapBoosterCharge
        val other: EveItemKind<EveItemType> get() = Other
        val filaments: EveItemKind<MiscItemType> get() = Filaments
    }



    /**
     * Calls the kind's comparator factory once per call and wraps the result so it accepts any
     * EveItemType. Each comparison casts both sides, and those as casts throw ClassCastException
     * when an item is not of this kind's type.
     */
    fun itemComparator(eveData: EveData): Comparator<EveItemType> {
        val comp = comparator(eveData)
        return Comparator { a, b -> comp.compare(cast(a), cast(b)) }
    }

    /**
     * Casts the item to this kind's type and draws its cells inside the caller's grid row scope.
     */
    @Composable
    fun GridScope.GridRowScope.ItemRow(itemType: EveItemType) {
        run {
            itemCells(cast(itemType))
        }
    }

    /**
     * Shows only the name, for example EveItemKind(Ship).
     */
    override fun toString(): String {
        return "EveItemKind($name)"
    }
}
