package ixlavik.tournaments

import kotlinx.io.Sink
import kotlinx.io.Source
import ixlavik.raf.readUTF
import ixlavik.raf.writeUTF
import ixlavik.utils.StoredCollection
import ixlavik.utils.readBoolean
import ixlavik.utils.writeBoolean

/**
 * A [Composition] as stored in a tournament's repository; a null ship is an empty slot.
 */
class StoredComposition(
    id: Int? = null,
    sortKey: Int? = null,
    val name: String,
    val ships: List<StoredCompositionShip?>,
    val note: String,
) {
    /**
     * The composition's id; assigned by the repository when the composition is added.
     */
    var id: Int? = id

    /**
     * The position of the composition in its tournament's list; assigned when it is added.
     */
    var sortKey: Int? = sortKey

    /**
     * amount defaults to null.
     */
    class StoredCompositionShip(
        val shipTypeId: Int,
        val amount: Int? = null,
        val fitId: Int?,
        val active: Boolean,
    ) {
        constructor(ship: Composition.Ship) : this(
            shipTypeId = ship.shipType.itemId,
            amount = ship.amount,
            fitId = ship.fitId,
            active = ship.active,
        )
    }

    /**
     * Writes the id, sort key, name, ships and note; a missing value (an empty slot, or no
     * amount or fit) is marked by a false flag before it.
     */
    companion object Serializer : StoredCollection.Serializer<StoredComposition> {
        /**
         * readItem ignores formatVersion, since only one layout exists.
         */
        override val itemFormatVersion: Int = 1

        override fun writeItem(output: Sink, item: StoredComposition) {
            // An id is required before writing.
            output.writeInt(item.id ?: error("Can't write composition with no id"))
            // A missing sort key is written as 0, so it reads back as 0, not null.
            output.writeInt(item.sortKey ?: 0)
            output.writeUTF(item.name)
            output.writeInt(item.ships.size)
            for (ship in item.ships) {
                // A false flag marks an empty slot, and nothing follows it.
                output.writeBoolean(ship != null)
                if (ship == null) continue
                output.writeInt(ship.shipTypeId)
                output.writeOptionalInt(ship.amount)
                output.writeOptionalInt(ship.fitId)
                output.writeBoolean(ship.active)
            }
            output.writeUTF(item.note)
        }

        override fun readItem(input: Source, formatVersion: Int): StoredComposition {
            val id = input.readInt()
            val sortKey = input.readInt()
            val name = input.readUTF()
            // The ship count comes first, and entries are read in the same order they were
            // written.
            val ships = List(input.readInt()) {
                if (!input.readBoolean()) return@List null
                StoredCompositionShip(
                    shipTypeId = input.readInt(),
                    amount = input.readOptionalInt(),
                    fitId = input.readOptionalInt(),
                    active = input.readBoolean(),
                )
            }
            // The note comes last and must stay the last field read.
            val note = input.readUTF()
            return StoredComposition(id, sortKey, name, ships, note)
        }

        /**
         * A flag is written, then the int only when the value is present.
         */
        private fun Sink.writeOptionalInt(value: Int?) {
            writeBoolean(value != null)
            if (value != null) writeInt(value)
        }

        private fun Source.readOptionalInt(): Int? = if (readBoolean()) readInt() else null
    }
}
