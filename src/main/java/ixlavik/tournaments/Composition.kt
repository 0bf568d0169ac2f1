/*
 * Keeps a named, ordered list of ship slots for a tournament as Compose state, where a null slot
 * is empty. Any change to sort key, name or note, to a ship's amount, fit or active flag, or to
 * the slots writes the whole composition back through the tournament's repository as a
 * StoredComposition. Slot edits run inside modifyShipsAndSave, which drops trailing nulls and then
 * saves, so after each edit the list does not end in a null. fromStored rebuilds a composition
 * from storage without saving it.
 */
package ixlavik.tournaments

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import eve.data.EveData
import eve.data.types.ShipType

import ixlavik.IxlavikContext
import ixlavik.fitting.utils.removeLastElement
import ixlavik.utils.onSet
import ixlavik.utils.swap

@Stable
class Composition(
    val tournament: Tournament,
    val id: Int,
    sortKey: Int,
    name: String,
    note: String
) {
    var deleted: Boolean by mutableStateOf(false)
    var sortKey: Int by onSet(mutableStateOf(sortKey), this::updateInRepo)
    var name: String by onSet(mutableStateOf(name), this::updateInRepo)
    val ships: List<Ship?>
        /**
         * Callers see a read-only List, while this class changes the mutable state list behind it.
         */
        field = mutableStateListOf<Ship?>()
    var note: String by onSet(mutableStateOf(note), this::updateInRepo)

    // The argument is the new value passed by onSet; it is ignored.
    private fun updateInRepo(@Suppress("UNUSED_PARAMETER") unused: Any? = Unit) {
        tournament.repository.updateComposition(id, toStoredComposition())
    }

    operator fun get(index: Int): Ship? {
        // An index past the end reads as null, the same as an empty slot.
        return ships.getOrNull(index)
    }

    private fun trimNullsFromEnd() {
        while (ships.isNotEmpty() && ships.last() == null)
            ships.removeLastElement()
    }

    private fun padEnd(targetSize: Int) {
        while (ships.size < targetSize)
            ships.add(null)
    }

    // Runs the block, then drops trailing empty slots and saves the composition
    private inline fun modifyShipsAndSave(block: () -> Unit) {
        try {
            block()
        } finally {
            trimNullsFromEnd()
            updateInRepo()
        }
    }

    operator fun set(index: Int, ship: Ship?) {
        modifyShipsAndSave {
            ship?.let {
                require(it.composition == this) { "$ship belongs to a different composition" }
            }
            // Slots between the current end and index are filled with null so the assignment
            // lands in range, also for a null ship; trailing nulls are trimmed afterwards.
            while (ships.lastIndex < index) ships.add(null)
            ships[index] = ship
        }
    }

    val size: Int get() = ships.size

    fun insert(index: Int, ship: Ship?) {
        modifyShipsAndSave {
            // The index must be within 0..size, as MutableList.add requires.
            ships.add(index, ship)
        }
    }

    fun removeAt(index: Int) {
        modifyShipsAndSave {
            // An index past the end does nothing, since that slot is already empty.
            if (index < ships.size) ships.removeAt(index)
        }
    }

    fun swap(index1: Int, index2: Int) {
        modifyShipsAndSave {
            // Padding allows a swap with a slot beyond the end: [a, b] with swap(0, 3) becomes
            // [null, b, null, a].
            padEnd(maxOf(index1, index2) + 1)
            ships.swap(index1, index2)
        }
    }

    fun move(fromIndex: Int, toIndex: Int) = when {
        fromIndex == toIndex -> Unit
        else -> modifyShipsAndSave {
            val item = ships.removeAt(fromIndex)
            // After the removal, padding makes the size at least toIndex so the insert is in
            // range: [a, b] with move(0, 3) becomes [b, null, null, a].
            padEnd(toIndex)
            ships.add(toIndex, item)
        }
    }

    @Stable
    class Ship(
        val composition: Composition,
        val shipType: ShipType,
        amount: Int?,
        fitId: Int?,
        active: Boolean
    ) {
        /**
         * Edits to a ship's fields save the composition that owns it.
         */
        var amount: Int? by onSet(mutableStateOf(amount), composition::updateInRepo)
        var fitId: Int? by onSet(mutableStateOf(fitId), composition::updateInRepo)
        var active: Boolean by onSet(mutableStateOf(active), composition::updateInRepo)
        /**
         * The copy refers to the same composition but is not placed in any slot.
         */
        fun copy(): Ship = Ship(composition, shipType, amount, fitId, active)
        val amountOrOne: Int get() = amount ?: 1
    }

    /**
     * The id and name parameters let a caller build a stored form under a different id or name.
     * Empty slots are stored as null.
     */
    fun toStoredComposition(id: Int? = this.id, name: String = this.name) = StoredComposition(
        id,
        sortKey,
        name,
        ships.map { ship -> ship?.let(StoredComposition::StoredCompositionShip) },
        note
    )

    companion object {
        fun fromStored(tournament: Tournament, storedComposition: StoredComposition): Composition {
            // A missing id or sort key throws IllegalArgumentException.
            val id = requireNotNull(storedComposition.id) { "Stored composition must have an id" }
            val sortKey = requireNotNull(storedComposition.sortKey) { "Stored composition must have a sort key" }
            val composition = Composition(tournament, id, sortKey, storedComposition.name, storedComposition.note)
            // This fills the backing list directly and does not save, so loading never writes
            // back, and any trailing nulls from storage are kept.
            storedComposition.ships.mapTo(composition.ships) { shipFromStored(tournament.eveData, composition, it) }
            return composition
        }

        private fun shipFromStored(
            eveData: EveData,
            composition: Composition,
            storedShip: StoredComposition.StoredCompositionShip?
        ): Composition.Ship? {
            storedShip ?: return null
            return Composition.Ship(
                composition,
                eveData.shipType(storedShip.shipTypeId),
                storedShip.amount,
                storedShip.fitId?.takeIf { IxlavikContext.fits.handleById(it) != null },
                storedShip.active
            )
        }
    }
}
