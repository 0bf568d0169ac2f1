/*
 * Keeps one tournament's compositions in an in-memory map keyed by id and mirrors each change into
 * a StoredCollection file. Construction loads the stored compositions and sets the id counter.
 * Adding, updating and deleting change the map at once and queue an IoCommand on a channel. A
 * coroutine on Dispatchers.IO applies those commands to the file in queue order. The create
 * factory opens a file named after the tournament id, off the caller's thread.
 */
package ixlavik.tournaments

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.io.files.Path
import ixlavik.utils.StoredCollection

/**
 * Repository for the data associated with a single tournament.
 */
class TournamentRepository private constructor(
    private val tournamentDesc: TournamentDescriptor,
    private val storedCollection: StoredCollection<TournamentRepoMetadata, TournamentRepoItem>,
) {
    /**
     * Volatile, so a close on one thread is seen by the checks that add and delete make on
     * another.
     */
    @Volatile
    private var closed = false
    /**
     * Unlimited capacity lets trySend queue commands without suspending while the channel is open.
     */
    private val ioCommands = Channel<IoCommand>(Channel.UNLIMITED)
    private val compById: MutableMap<Int, StoredComposition>
    private val highestCompId: AtomicInteger

    init {
        // Only Composition items are kept, and the !! makes loading fail for a stored composition
        // that has no id.
        compById = storedCollection.items()
            .mapNotNull { (it as? TournamentRepoItem.Composition)?.storedComp }
            .associateByTo(mutableMapOf()) { it.id!! }
        // Ids continue from the stored maximum id, so a fresh repository starts at 0 and its first
        // composition gets id 1, and the id of a deleted composition is never given again.
        highestCompId = AtomicInteger(
            maxOf(storedCollection.userMetadata.maxCompositionId, compositions.maxOfOrNull { it.id!! } ?: 0)
        )

        // Writes changes to the stored collection in the background, in the order they were made
        CoroutineScope(Dispatchers.IO).launch {
            // The loop ends once close has closed the channel and every command queued before that
            // has been applied.
            for (command in ioCommands) {
                when(command) {
                    is IoCommand.WriteNewComp -> {
                        val compId = command.storedComp.id ?: error("Can't write composition with no id")
                        val metadata = storedCollection.userMetadata
                        // Example: with a stored maximum of 5, new id 6 raises the stored maximum
                        // to 6 before the item is added, so a reload continues from 6 even if
                        // composition 6 is later deleted.
                        if(compId > metadata.maxCompositionId) {
                            val newMetadata = metadata.copy(maxCompositionId = compId)
                            storedCollection.userMetadata = newMetadata
                        }
                        storedCollection.add(TournamentRepoItem.Composition(command.storedComp))
                    }
                    is IoCommand.DeleteComps -> {
                        storedCollection.removeMatching {
                            it is TournamentRepoItem.Composition && command.compIds.contains(it.storedComp.id)
                        }
                    }
                    is IoCommand.ReplaceComp -> {
                        // Replacing is a removal followed by an add, so if no stored item had this
                        // id, the add still writes the composition.
                        storedCollection.removeMatching {
                            it is TournamentRepoItem.Composition && it.storedComp.id == command.compId
                        }
                        storedCollection.add(TournamentRepoItem.Composition(command.updated))
                    }
                }
            }
        }
    }

    /**
     * A live view of the map's values, so it reflects later adds and deletes.
     */
    val compositions: Collection<StoredComposition>
        get() = compById.values

    private fun checkNotClosed() {
        check(!closed) { "$this is closed" }
    }

    fun close() {
        closed = true
        ioCommands.close()
    }

    /**
     * Sets the id on the given object itself; with a highest id of 4, the composition gets 5 and 5
     * is returned.
     */
    fun addComposition(storedComposition: StoredComposition): Int {
        checkNotClosed()
        val id = highestCompId.incrementAndGet()
        storedComposition.id = id
        compById[id] = storedComposition
        ioCommands.trySend(IoCommand.WriteNewComp(storedComposition))
        return id
    }

    fun updateComposition(id: Int, updated: StoredComposition) {
        // A mismatched id throws IllegalArgumentException, and an id missing from the map is
        // simply put there.
        require(updated.id == id)
        compById[id] = updated
        ioCommands.trySend(IoCommand.ReplaceComp(id, updated))
    }

    fun deleteCompositions(compositionIds: Set<Int>) {
        checkNotClosed()
        // Ids that are not present are ignored, both here and in the queued file removal.
        compById.keys.removeAll(compositionIds)
        ioCommands.trySend(IoCommand.DeleteComps(compositionIds))
    }

    override fun toString(): String {
        return "TournamentRepository[id=${tournamentDesc.id}]"
    }

    companion object {
        /**
         * The repository is built on Dispatchers.IO, so opening the collection at filePath and
         * loading its items stays off the caller's thread.
         */
        suspend fun create(
            tournamentDesc: TournamentDescriptor,
            tournamentsDirectory: Path,
        ): TournamentRepository {
            return withContext(Dispatchers.IO) {
                val filePath = Path(tournamentsDirectory, "${tournamentDesc.id}.dat")
                TournamentRepository(
                    tournamentDesc,
                    StoredCollection(
                        filePath,
                        TournamentRepoMetadata.Serializer,
                        { TournamentRepoMetadata(0) },
                        TournamentRepoMetadata.Serializer::upgrade,
                        TournamentRepoItemSerializer(),
                    )
                )
            }
        }
    }

    private sealed interface IoCommand {

        data class WriteNewComp(val storedComp: StoredComposition) : IoCommand

        data class DeleteComps(val compIds: Collection<Int>) : IoCommand

        data class ReplaceComp(val compId: Int, val updated: StoredComposition) : IoCommand

    }

}
