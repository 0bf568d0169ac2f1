/*
 * Holds repository-wide metadata, currently only the highest composition id, and turns it into
 * bytes and back for StoredCollection. readItem and writeItem both handle a single Int, and
 * upgrade rebuilds the value from the stored items when the format has no metadata.
 */
package ixlavik.tournaments

import kotlinx.io.Sink
import kotlinx.io.Source
import ixlavik.storage.CorruptFitRepository
import ixlavik.utils.StoredCollection

internal data class TournamentRepoMetadata(val maxCompositionId: Int) {
    companion object Serializer : StoredCollection.Serializer<TournamentRepoMetadata> {
        override val itemFormatVersion: Int = 1

        override fun readItem(input: Source, formatVersion: Int): TournamentRepoMetadata {
            // Streams from before format 1 hold no Int, so -1 comes back and no input is read.
            val maxCompositionId = if (formatVersion >= 1) {
                input.readInt()
            } else {
                -1
            }

            return TournamentRepoMetadata(maxCompositionId)
        }

        override fun writeItem(output: Sink, item: TournamentRepoMetadata) {
            // This writes exactly the four bytes that readItem reads back for format 1 and later.
            output.writeInt(item.maxCompositionId)
        }

        fun upgrade(metadata: TournamentRepoMetadata, version: Int, items: Sequence<TournamentRepoItem>): TournamentRepoMetadata {
            when (version) {
                0 -> {
                    // Version 0 stored no metadata; derive the highest composition id from the stored items
                    val maxCompositionId = items
                        .mapNotNull { (it as? TournamentRepoItem.Composition)?.storedComp }
                        .map { it.id!! }
                        .maxOrNull() ?: 0
                    // Compositions with ids 3 and 7 give 7, and no compositions give 0. Every
                    // composition id must be non-null, because the !! throws on null.
                    return TournamentRepoMetadata(maxCompositionId)
                }
                else -> throw CorruptFitRepository("Unknown metadata format version: $version")
            }
        }
    }
}
