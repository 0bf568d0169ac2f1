/*
 * Stores repository items as a tagged record: an int type id, then the composition's own encoding,
 * which StoredComposition.Serializer handles. Reading branches on that id, and any other id raises
 * CorruptTournamentRepository. The item format version is the composition serializer's version.
 */
package ixlavik.tournaments

import kotlinx.io.Sink
import kotlinx.io.Source
import ixlavik.utils.StoredCollection

internal class TournamentRepoItemSerializer : StoredCollection.Serializer<TournamentRepoItem> {

    override val itemFormatVersion: Int = StoredComposition.Serializer.itemFormatVersion

    override fun readItem(input: Source, formatVersion: Int): TournamentRepoItem {
        val typeId = input.readInt()
        if (typeId == COMP_TYPE_ID) {
            return TournamentRepoItem.Composition(StoredComposition.Serializer.readItem(input, formatVersion))
        }
        throw CorruptTournamentRepository("Bad item type id: $typeId")
    }

    override fun writeItem(output: Sink, item: TournamentRepoItem) {
        when (item) {
            is TournamentRepoItem.Composition -> {
                output.writeInt(COMP_TYPE_ID)
                StoredComposition.Serializer.writeItem(output, item.storedComp)
            }
        }
    }

    companion object {

        /**
         * This id is written before every composition, and readItem rejects any other id, so
         * changing it makes stored items unreadable.
         */
        private const val COMP_TYPE_ID = 1

    }

}
