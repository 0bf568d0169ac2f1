package ixlavik.storage

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import ixlavik.utils.StoredCollection

/** Persists fits and skill sets. */
class FittingRepository private constructor(
    private val storedCollection: StoredCollection<FitRepoMetadata, FitRepoItem>,
) {
    /**
     * Items are sorted by id before building the map so that iteration order of fits follows id
     * order.
     */
    private val fitById: MutableMap<Int, StoredFit> =
        storedCollection.items().mapNotNull { if (it is FitRepoItem.Fit) it.storedFit else null }.sortedBy { it.id }
            .associateBy { it.id!! }.toMutableMap()
    /**
     * Seeded from the saved max id rather than from the loaded fits, so an id freed by deletion is
     * not reused.
     */
    private val highestFitId = AtomicInteger(storedCollection.userMetadata.maxFitId)

    private val skillSetById: MutableMap<Int, StoredSkillSet> = storedCollection.items()
        .mapNotNull { if (it is FitRepoItem.SkillSet) it.storedSkillSet else null }.sortedBy { it.id }
        .associateBy { it.id!! }.toMutableMap()
    private val highestSkillSetId = AtomicInteger(storedCollection.userMetadata.maxSkillSetId)

    /**
     * Capacity 20: senders suspend once 20 commands are waiting for the writer.
     */
    private val ioCommands = Channel<IoCommand>(20)
    /**
     * All disk writes run in order on this single consumer, so a delete or replace is applied
     * after any earlier write for the same id; the in-memory maps are updated first and stay ahead
     * of the file.
     */
    private val ioJob = CoroutineScope(Dispatchers.IO).launch {
        for (cmd in ioCommands) {
            when (cmd) {
                is IoCommand.WriteNewFit -> {
                    val id = cmd.storedFit.id ?: error("Can't write fit with no id")
                    val metadata = storedCollection.userMetadata
                    // Raise the stored max id only upward, so ids loaded from metadata after a
                    // restart are never handed out again.
                    if (id > metadata.maxFitId) {
                        storedCollection.userMetadata = metadata.copy(maxFitId = id)
                    }
                    storedCollection.add(cmd.storedFit.asRepoItem())
                }

                is IoCommand.DeleteFits -> {
                    storedCollection.removeMatching { it is FitRepoItem.Fit && it.storedFit.id in cmd.fitIds }
                }

                is IoCommand.ReplaceFit -> {
                    // The old item is removed by value, so the exact instance that was written
                    // must be passed as the replaced one.
                    storedCollection.remove(cmd.replacedFit.asRepoItem())
                    storedCollection.add(cmd.newFit.asRepoItem())
                }

                is IoCommand.WriteNewSkillSet -> {
                    val id = cmd.storedSkillSet.id ?: error("Can't write skill set with no id")
                    val metadata = storedCollection.userMetadata
                    if (id > metadata.maxSkillSetId) {
                        storedCollection.userMetadata = metadata.copy(maxSkillSetId = id)
                    }
                    storedCollection.add(cmd.storedSkillSet.asRepoItem())
                }

                is IoCommand.DeleteSkillSets -> {
                    storedCollection.removeMatching { it is FitRepoItem.SkillSet && it.storedSkillSet.id in cmd.skillSetIds }
                }

                is IoCommand.ReplaceSkillSet -> {
                    storedCollection.remove(cmd.replacedSkillSet.asRepoItem())
                    storedCollection.add(cmd.newSkillSet.asRepoItem())
                }
            }
        }
    }

    val fits: Collection<StoredFit>
        get() = fitById.values

    val skillSets: Collection<StoredSkillSet>
        get() = skillSetById.values

    @Volatile
    private var closed = false

    private fun checkNotClosed() {
        if (closed) {
            throw IllegalStateException("FitRepository is closed")
        }
    }

    /**
     * Repeated calls are no-ops. Cancelling the job can drop commands still queued in the channel.
     */
    fun close() {
        if (closed) {
            return
        }
        closed = true
        ioCommands.close()
        ioJob.cancel()
    }

    /**
     * @return The id assigned to [fit]
     * @throws IllegalArgumentException if [fit] already has an [StoredFit.id]
     */
    fun assignFitId(fit: StoredFit): Int {
        require(fit.id == null) { "Fit already has an id: ${fit.id}" }
        // Incrementing first means the first id ever assigned is 1 when the stored max is 0.
        return highestFitId.incrementAndGet().also { fit.id = it }
    }

    /**
     * @return The id of the newly added fit
     */
    suspend fun addFit(storedFit: StoredFit): Int {
        checkNotClosed()
        // A fit that already carries an id keeps it; the metadata max is raised when its write
        // runs.
        val id = storedFit.id ?: assignFitId(storedFit)
        fitById[id] = storedFit
        ioCommands.send(IoCommand.WriteNewFit(storedFit))
        return id
    }

    /**
     * Requires the updated fit to keep the same id as the current one.
     */
    suspend fun updateFit(current: StoredFit, updated: StoredFit) {
        val id = current.id ?: error("Specified fit does not have an id")
        require(updated.id == id)
        fitById[id] = updated
        ioCommands.send(IoCommand.ReplaceFit(current, updated))
    }


    suspend fun deleteFits(fits: Collection<StoredFit>) {
        checkNotClosed()
        // Fits without an id are skipped; duplicates collapse in the set.
        val deletingIds = fits.mapNotNullTo(mutableSetOf()) { it.id }
        fitById.keys.removeAll(deletingIds)
        ioCommands.send(IoCommand.DeleteFits(deletingIds))
    }

    suspend fun addSkillSet(storedSkillSet: StoredSkillSet): Int {
        checkNotClosed()
        // Unlike fits, any existing id on the skill set is always overwritten with a fresh one.
        val id = highestSkillSetId.incrementAndGet()
        storedSkillSet.id = id
        skillSetById[id] = storedSkillSet
        ioCommands.send(IoCommand.WriteNewSkillSet(storedSkillSet))
        return id
    }

    suspend fun replaceSkillSet(current: StoredSkillSet, updated: StoredSkillSet) {
        val id = current.id ?: error("Specified skill set does not have an id")
        require(updated.id == id)
        skillSetById[id] = updated
        ioCommands.send(IoCommand.ReplaceSkillSet(current, updated))
    }

    suspend fun deleteSkillSets(handles: Collection<StoredSkillSet>) {
        checkNotClosed()
        val deletingIds = handles.mapNotNullTo(mutableSetOf()) { it.id }
        skillSetById.keys.removeAll(deletingIds)
        ioCommands.send(IoCommand.DeleteSkillSets(deletingIds))
    }

    private sealed interface IoCommand {
        data class WriteNewFit(val storedFit: StoredFit) : IoCommand
        data class DeleteFits(val fitIds: Collection<Int>) : IoCommand
        data class ReplaceFit(val replacedFit: StoredFit, val newFit: StoredFit) : IoCommand
        data class WriteNewSkillSet(val storedSkillSet: StoredSkillSet) : IoCommand
        data class DeleteSkillSets(val skillSetIds: Collection<Int>) : IoCommand
        data class ReplaceSkillSet(val replacedSkillSet: StoredSkillSet, val newSkillSet: StoredSkillSet) : IoCommand

    }

    companion object {
        fun create(path: Path): FittingRepository {
            val fits = StoredCollection(
                path,
                FitRepoMetadata.Serializer,
                { FitRepoMetadata(0, 0) },
                FitRepoMetadata.Serializer::readItem,
                Serializer,
            )
            return FittingRepository(fits)
        }
    }
}
