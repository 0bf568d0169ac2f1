package ixlavik.storage

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ixlavik.fits.FitsContext

/**
 * Detects whether a given [StoredFit] is a duplicate of any of the known fits.
 */
@Immutable
internal class DuplicateFitDetector(private val fitsByShipTypeIdAndName: Map<Pair<Int, String>, List<StoredFit>>) {

    /**
     * Returns `true` iff the given [fit] is a duplicate of any existing fit.
     *
     * This is a shortcut for [findDuplicateOf] returning a non-`null` value.
     */
    fun duplicateOfExists(fit: StoredFit): Boolean {
        return findDuplicateOf(fit) != null
    }

    /**
     * Searches for an existing fit that is a duplicate of the given [fit].
     *
     * If any fit is found, the first one encountered is returned.
     * If no fit is found, `null` is returned.
     */
    fun findDuplicateOf(fit: StoredFit): StoredFit? {
        // Only fits with the same ship type and exact name are compared, so fits that differ only
        // in name are never duplicates.
        return fitsByShipTypeIdAndName[Pair(fit.shipTypeId, fit.name)].orEmpty().firstOrNull { fit.isDuplicateOf(it) }
    }

    /**
     * A [StoredFit] is a duplicate of a given [StoredFit] iff it has the same high slot rack, medium slot rack, low slot rack, rig slots, cargo, implants and boosters.
     * The name and `shipTypeId` are expected to match already.
     * Mutations have to be the same as well.
     */
    private fun StoredFit.isDuplicateOf(other: StoredFit?): Boolean {
        if (other == null) {
            return false
        }

        fun mutationsEqual(mutation1: StoredFit.StoredMutation?, mutation2: StoredFit.StoredMutation?): Boolean {
            return when {
                mutation1 == null && mutation2 == null -> true

                mutation1 != null && mutation2 != null -> {
                    // Small optimization: Mutations with different mutaplasmidIds cannot be equal.
                    if (mutation1.mutaplasmidId != mutation2.mutaplasmidId) {
                        false
                    } else {
                        // Attributes are sorted by id before comparing, so the stored order does
                        // not matter. Duplicate ids are kept and must occur equally often on both
                        // sides.
                        val attributes1 = mutation1.attributeIdsAndValues.sortedBy { (attributeId, _) -> attributeId }
                        val attributes2 = mutation2.attributeIdsAndValues.sortedBy { (attributeId, _) -> attributeId }
                        attributes1 == attributes2
                    }
                }

                else -> false // Exactly one of the two mutations is null, but an item can only be unmutated or mutated, not both.
            }
        }

        // Modules are compared slot by slot, so the same modules in a different order do not
        // match. A missing slot matches only another missing slot.
        fun racksEqual(rack1: List<StoredFit.StoredModule?>, rack2: List<StoredFit.StoredModule?>): Boolean {
            (rack1.indices union rack2.indices).forEach { index ->
                val module1 = rack1.getOrNull(index)
                val module2 = rack2.getOrNull(index)

                if (module1?.itemId != module2?.itemId) {
                    return false
                }
                if (!mutationsEqual(module1?.mutation, module2?.mutation)) {
                    return false
                }
            }
            return true
        }

        fun cargoholdsEqual(cargo1: List<StoredFit.StoredCargoItem>, cargo2: List<StoredFit.StoredCargoItem>): Boolean {
            // Stacks of the same item are summed, so 2 + 3 units equal one stack of 5, and the
            // order of the cargo does not matter.
            val quantityByItemId1 = cargo1.groupBy { it.itemId }.mapValues { it.value.sumOf(StoredFit.StoredCargoItem::amount) }
            val quantityByItemId2 = cargo2.groupBy { it.itemId }.mapValues { it.value.sumOf(StoredFit.StoredCargoItem::amount) }

            // Equal key counts plus equal amounts per key imply equal key sets. A key found on
            // only one side is compared against 0 and, with a positive amount, fails the check.
            if (quantityByItemId1.size != quantityByItemId2.size) {
                return false
            }

            (quantityByItemId1.keys union quantityByItemId2.keys).forEach { itemId ->
                if (quantityByItemId1.getOrElse(itemId) { 0 } != quantityByItemId2.getOrElse(itemId) { 0 }) {
                    return false
                }
            }

            return true
        }

        // Implants and boosters are compared in order by item id only.
        fun implantsEqual(implants1: List<StoredFit.StoredImplant>, implants2: List<StoredFit.StoredImplant>): Boolean {
            if (implants1.size != implants2.size) {
                return false
            }
            (0 until implants1.size).forEach { index ->
                if (implants1[index].itemId != implants2[index].itemId) {
                    return false
                }
            }
            return true
        }

        fun boostersEqual(boosters1: List<StoredFit.StoredBooster>, boosters2: List<StoredFit.StoredBooster>): Boolean {
            if (boosters1.size != boosters2.size) {
                return false
            }
            (0 until boosters1.size).forEach { index ->
                if (boosters1[index].itemId != boosters2[index].itemId) {
                    return false
                }
            }
            return true
        }

        // The checks short-circuit, so the cheaper rack comparisons run before the cargo grouping.
        return racksEqual(highSlotRack, other.highSlotRack)
            && racksEqual(medSlotRack, other.medSlotRack)
            && racksEqual(lowSlotRack, other.lowSlotRack)
            && racksEqual(rigs, other.rigs)
            && cargoholdsEqual(cargoItems, other.cargoItems)
            && implantsEqual(implants, other.implants)
            && boostersEqual(boosters, other.boosters)

    }
}

@Composable
internal fun produceDuplicateFitDetector(fitsContext: FitsContext): State<DuplicateFitDetector?> {
    // Recompute whenever the set of fit handles changes
    val handlesKey = fitsContext.handlesKey

    // do the actual work async
    return produceState<DuplicateFitDetector?>(null, handlesKey) {
        // Starts as null until the first grouping completes, and again after each key change.
        value = createDuplicateFitDetector(fitsContext)
    }
}

internal suspend fun createDuplicateFitDetector(
    fitsContext: FitsContext,
): DuplicateFitDetector {
    // Fits are read from the handles here, before switching threads; handles without a stored fit
    // are dropped.
    val fits: List<StoredFit> = fitsContext.handles.mapNotNull { it.storedFit }

    // Grouping runs off the calling thread; fits sharing a ship type id and name land in one
    // group.
    return withContext(Dispatchers.Default) {
        DuplicateFitDetector(
            fitsByShipTypeIdAndName = fits
                .groupBy {
                    (it.shipTypeId to it.name)
                }
        )
    }
}
