/*
 * Keeps fits and skill sets in in-memory maps and persists them through a StoredCollection file.
 * The private Serializer writes each item as an int type id followed by the per-type
 * serialization, and picks those per-type formats from the repository format version.
 * FitRepoMetadata records the highest ids handed out, so numbering survives restarts. Public
 * mutators update the maps at once and queue an IoCommand on a bounded channel. One IO coroutine
 * drains that channel in order and applies each change to the collection. close must come last: it
 * stops new guarded calls, waits for the queue to drain and only then closes the collection.
 */
package ixlavik.storage

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import ixlavik.utils.StoredCollection
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlin.math.max

/**
 * Both helpers wrap a stored object in the FitRepoItem case the collection stores, so fits and
 * skill sets share one item type.
 */
private fun StoredFit.asRepoItem() = FitRepoItem.Fit(this)

private fun StoredSkillSet.asRepoItem() = FitRepoItem.SkillSet(this)

/**
 * The formats of the fits and skill sets in one repository format version.
 */
private data class StoredItemFormatVersions(val fits: Int, val skillSets: Int?)

/**
 * Reads and writes FitRepoItem values; in the newer layout each item starts with an int type id
 * that tells the reader which per-type serializer follows.
 */
private val Serializer = object: StoredCollection.Serializer<FitRepoItem> {
	private val FIT_TYPE_ID = 1
	private val SKILL_SET_TYPE_ID = 2
	
	// Maps each repository format version to the fit and skill-set formats it used. For example,
	// version 8 gives fits format 7 and skill sets format 2. Versions 1 to 4 have no skill-set
	// format, so those files hold bare fits with no type id.
	private val itemFormatVersionsByRepoFormatVersion = mapOf<Int, StoredItemFormatVersions>(
		1 to StoredItemFormatVersions(1, null),
		2 to StoredItemFormatVersions(2, null),
		3 to StoredItemFormatVersions(3, null),
		4 to StoredItemFormatVersions(4, null),
		5 to StoredItemFormatVersions(5, 1),
		6 to StoredItemFormatVersions(6, 1),
		7 to StoredItemFormatVersions(7, 1),
		8 to StoredItemFormatVersions(7, 2),
		9 to StoredItemFormatVersions(8, 2),
		10 to StoredItemFormatVersions(9, 2),
		11 to StoredItemFormatVersions(10, 2),
		12 to StoredItemFormatVersions(11, 2),
		13 to StoredItemFormatVersions(12, 2),
		14 to StoredItemFormatVersions(13, 2),
		15 to StoredItemFormatVersions(14, 2),
		16 to StoredItemFormatVersions(15, 2),
		17 to StoredItemFormatVersions(16, 2)
	)

	// The newest repository version, 17 with the map above; adding a map entry raises it.
	override val itemFormatVersion = itemFormatVersionsByRepoFormatVersion.keys.max()

	override fun readItem(input: Source, formatVersion: Int): FitRepoItem {
		// With itemFormatVersion 17, versions 18 to 1017 are taken as written by a newer app and
		// raise PossibleAppDowngradeException. Any other version missing from the map, such as 0
		// or 1018, reaches CorruptFitRepository below.
		if (formatVersion <= itemFormatVersion + 1000 && itemFormatVersion + 1 <= formatVersion) { //Newer format than this app knows
			throw PossibleAppDowngradeException()
		}
		val formatVersions = itemFormatVersionsByRepoFormatVersion[formatVersion]
		if (formatVersions == null) {
			throw CorruptFitRepository("Bad format version: $formatVersion")
		}
		if (formatVersions.skillSets == null) { //Reads older serialization format that used to be only fits
			return FitRepoItem.Fit(StoredFitSerializer.readItem(input, formatVersions.fits))
		}
		//Otherwise format handles multiple types of items
		val typeId = input.readInt()
		// The type id written by writeItem selects the serializer; any other value is reported as
		// corrupt data.
		return when (typeId) {
			FIT_TYPE_ID -> StoredFitSerializer.readItem(input, formatVersions.fits).asRepoItem()
			SKILL_SET_TYPE_ID -> StoredSkillSetSerializer.readItem(input, formatVersions.skillSets).asRepoItem()
			else -> throw CorruptFitRepository("Bad item type id: $typeId")
		}
	}

	// Always writes the type-id layout, which matches the newest version because it has a
	// skill-set format; the bare-fit layout is only ever read.
	override fun writeItem(output: Sink, item: FitRepoItem) {
		when(item) {
			is FitRepoItem.Fit -> {
				output.writeInt(FIT_TYPE_ID)
				StoredFitSerializer.writeItem(output, item.storedFit)
			}
			is FitRepoItem.SkillSet -> {
				output.writeInt(SKILL_SET_TYPE_ID)
				StoredSkillSetSerializer.writeItem(output, item.storedSkillSet)
			}
		}
	}
}

/**
 * A sealed set of item kinds, so a when over it needs no else branch.
 */
private sealed interface FitRepoItem {
    public data class Fit(val storedFit: StoredFit) : FitRepoItem
    public data class SkillSet(val storedSkillSet: StoredSkillSet) : FitRepoItem
}

/**
 * Holds the highest fit and skill-set ids ever assigned. It is kept as the collection's user
 * metadata, so new ids keep rising after a restart even if the highest item was deleted.
 */
private data class FitRepoMetadata(
	val maxFitId: Int,
	val maxSkillSetId: Int
) {
	companion object Serializer: StoredCollection.Serializer<FitRepoMetadata> {
		override val itemFormatVersion: Int = 1

		override fun readItem(input: Source, formatVersion: Int): FitRepoMetadata {
			// Format 1 stores two ints in this order; for an older version nothing is read and -1
			// is used for both.
			val maxFitId = if (formatVersion >= 1) input.readInt() else -1
			val maxSkillSetId = if (formatVersion >= 1) input.readInt() else -1
			return FitRepoMetadata(maxFitId = maxFitId, maxSkillSetId = maxSkillSetId)
		}

		override fun writeItem(output: Sink, item: FitRepoMetadata) {
			output.writeInt(item.maxFitId)
			output.writeInt(item.maxSkillSetId)
		}

		/**
		 * Builds metadata from the items when the stored metadata is at version 0. The fit maximum
		 * also counts dependencyFitIds, so a fit with id 3 that depends on fit 7 yields maxFitId
		 * 7. With no items both values are 0, and every scanned id must be non-null. Any other
		 * version is rejected as corrupt.
		 */
		fun upgrade(metadata: FitRepoMetadata, version: Int, items: Sequence<FitRepoItem>): FitRepoMetadata {
			if (version == 0) {
				val maxFitId = items.mapNotNull {(it as? FitRepoItem.Fit)?.storedFit}.maxOfOrNull {max(it.id!!, it.dependencyFitIds.maxOrNull() ?: 0)} ?: 0
				val maxSkillSetId = items.mapNotNull {(it as? FitRepoItem.SkillSet)?.storedSkillSet}.maxOfOrNull {it.id!!} ?: 0
				return FitRepoMetadata(maxFitId = maxFitId, maxSkillSetId = maxSkillSetId)
			} else {
				throw CorruptFitRepository("Unknown metadata format version: $version")
			}
		}
	}
}

/** Persists fits and skill sets. */
class FittingRepository private constructor(
    private val storedCollection: StoredCollection<FitRepoMetadata, FitRepoItem>,
) {
    /**
     * Loaded once from the collection. Sorting before associateBy makes iteration start in
     * ascending id order, and later additions come after. Every stored fit must have an id.
     */
    private val fitById: MutableMap<Int, StoredFit> =
        storedCollection.items().mapNotNull { if (it is FitRepoItem.Fit) it.storedFit else null }.sortedBy { it.id }
            .associateBy { it.id!! }.toMutableMap()
    /**
     * Source of new fit ids: it starts at the stored maximum and is incremented atomically, so
     * each assignFitId call gets a distinct id.
     */
    private val highestFitId = AtomicInteger(storedCollection.userMetadata.maxFitId)

    private val skillSetById: MutableMap<Int, StoredSkillSet> = storedCollection.items()
        .mapNotNull { if (it is FitRepoItem.SkillSet) it.storedSkillSet else null }.sortedBy { it.id }
        .associateBy { it.id!! }.toMutableMap()
    /**
     * Same scheme as highestFitId, used by addSkillSet.
     */
    private val highestSkillSetId = AtomicInteger(storedCollection.userMetadata.maxSkillSetId)

    /**
     * Capacity 20: once that many commands are waiting, send suspends the caller until the IO
     * coroutine catches up.
     */
    private val ioCommands = Channel<IoCommand>(20)
    /**
     * Sole consumer of the channel. Commands are applied in the order they were sent, and the loop
     * ends once the channel is closed and drained.
     */
    private val ioJob = CoroutineScope(Dispatchers.IO).launch {
        for (cmd in ioCommands) {
            when (cmd) {
                is IoCommand.WriteNewFit -> {
                    val id = cmd.storedFit.id ?: error("Can't write fit with no id")
                    val metadata = storedCollection.userMetadata
                    // Moves the stored maximum only upward. With a stored 5, a new id 6 saves 6,
                    // while writing id 4 leaves 5; this keeps ids from being reused after a
                    // restart.
                    if (id > metadata.maxFitId) {
                        storedCollection.userMetadata = metadata.copy(maxFitId = id)
                    }
                    storedCollection.add(cmd.storedFit.asRepoItem())
                }

                is IoCommand.DeleteFits -> {
                    storedCollection.removeMatching { it is FitRepoItem.Fit && it.storedFit.id in cmd.fitIds }
                }

                is IoCommand.ReplaceFit -> {
                    // Removes the stored item equal to the old wrapper, using the wrapped
                    // StoredFit's equality, then adds the new one.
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

    /**
     * A live view of the map's values, so it reflects later adds and deletes.
     */
    val fits: Collection<StoredFit>
        get() = fitById.values

    val skillSets: Collection<StoredSkillSet>
        get() = skillSetById.values

    /**
     * Volatile so a close on one thread is seen by checkNotClosed on other threads.
     */
    @Volatile
    private var closed = false

    private fun checkNotClosed() {
        if (closed) {
            throw IllegalStateException("FitRepository is closed")
        }
    }

    /**
     * Repeated calls are no-ops. Waits for the commands still queued in the channel to be written.
     */
    fun close() {
        if (closed) {
            return
        }
        // Set before the channel is closed, so methods that call checkNotClosed fail with
        // IllegalStateException from then on.
        closed = true
        ioCommands.close()
        // Blocks the calling thread until every queued command has been written; only after that
        // is the collection closed.
        runBlocking { ioJob.join() }
        storedCollection.close()
    }

    /**
     * @return The id assigned to [fit]
     * @throws IllegalArgumentException if [fit] already has an [StoredFit.id]
     */
    fun assignFitId(fit: StoredFit): Int {
        require(fit.id == null) { "Fit already has an id: ${fit.id}" }
        // Ids count up from the stored maximum: with maxFitId 5, the first call returns 6 and
        // stores it in fit.id.
        return highestFitId.incrementAndGet().also { fit.id = it }
    }

    /**
     * @return The id of the newly added fit
     */
    suspend fun addFit(storedFit: StoredFit): Int {
        checkNotClosed()
        // Keeps an id the fit already has, otherwise assigns the next one. The map is updated
        // before the write is queued, so fits shows the change at once.
        val id = storedFit.id ?: assignFitId(storedFit)
        fitById[id] = storedFit
        ioCommands.send(IoCommand.WriteNewFit(storedFit))
        return id
    }

    suspend fun updateFit(current: StoredFit, updated: StoredFit) {
        // The replacement must keep the same id. The old object is passed along so the IO
        // coroutine can remove its stored copy.
        val id = current.id ?: error("Specified fit does not have an id")
        require(updated.id == id)
        fitById[id] = updated
        ioCommands.send(IoCommand.ReplaceFit(current, updated))
    }


    suspend fun deleteFits(fits: Collection<StoredFit>) {
        checkNotClosed()
        // Fits without an id are skipped.
        val deletingIds = fits.mapNotNullTo(mutableSetOf()) { it.id }
        fitById.keys.removeAll(deletingIds)
        ioCommands.send(IoCommand.DeleteFits(deletingIds))
    }

    suspend fun addSkillSet(storedSkillSet: StoredSkillSet): Int {
        checkNotClosed()
        // Unlike addFit, this always assigns a fresh id and overwrites any id the skill set had.
        val id = highestSkillSetId.incrementAndGet()
        storedSkillSet.id = id
        skillSetById[id] = storedSkillSet
        ioCommands.send(IoCommand.WriteNewSkillSet(storedSkillSet))
        return id
    }

    /**
     * Same contract as updateFit, for skill sets.
     */
    suspend fun replaceSkillSet(current: StoredSkillSet, updated: StoredSkillSet) {
        val id = current.id ?: error("Specified skill set does not have an id")
        require(updated.id == id)
        skillSetById[id] = updated
        ioCommands.send(IoCommand.ReplaceSkillSet(current, updated))
    }

    suspend fun deleteSkillSets(skillSets: Collection<StoredSkillSet>) {
        checkNotClosed()
        val deletingIds = skillSets.mapNotNullTo(mutableSetOf()) { it.id }
        skillSetById.keys.removeAll(deletingIds)
        ioCommands.send(IoCommand.DeleteSkillSets(deletingIds))
    }

    /**
     * Units of work for the IO coroutine; each carries what the matching collection call needs.
     */
    private sealed interface IoCommand {
        data class WriteNewFit(val storedFit: StoredFit) : IoCommand
        data class DeleteFits(val fitIds: Collection<Int>) : IoCommand
        data class ReplaceFit(val replacedFit: StoredFit, val newFit: StoredFit) : IoCommand
        data class WriteNewSkillSet(val storedSkillSet: StoredSkillSet) : IoCommand
        data class DeleteSkillSets(val skillSetIds: Collection<Int>) : IoCommand
        data class ReplaceSkillSet(val replacedSkillSet: StoredSkillSet, val newSkillSet: StoredSkillSet) : IoCommand

    }

    companion object {
        /**
         * Opens the collection at path with the metadata serializer, a factory that gives zero
         * ids, the version-0 metadata upgrade and the item serializer.
         */
        fun create(path: Path): FittingRepository {
            val fits = StoredCollection(
                path,
                FitRepoMetadata.Serializer,
                { FitRepoMetadata(0, 0) },
                FitRepoMetadata.Serializer::upgrade,
                Serializer,
            )
            return FittingRepository(fits)
        }
    }
}
