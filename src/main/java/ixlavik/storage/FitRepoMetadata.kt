package ixlavik.storage

import kotlin.math.max
import kotlinx.io.Sink
import kotlinx.io.Source
import ixlavik.utils.StoredCollection

private data class FitRepoMetadata(
	val maxFitId: Int,
	val maxSkillSetId: Int
) {
	companion object Serializer: StoredCollection.Serializer<FitRepoMetadata> {
		override val itemFormatVersion: Int = 1

		override fun readItem(input: Source, formatVersion: Int): FitRepoMetadata {
			// Format 0 stored no metadata, so -1 marks the ids as unknown until upgrade recomputes
			// them from the items.
			val maxFitId = if (formatVersion >= 1) input.readInt() else -1
			val maxSkillSetId = if (formatVersion >= 1) input.readInt() else -1
			return FitRepoMetadata(maxFitId = maxFitId, maxSkillSetId = maxSkillSetId)
		}

		override fun writeItem(output: Sink, item: FitRepoMetadata) {
			output.writeInt(item.maxFitId)
			output.writeInt(item.maxSkillSetId)
		}

		fun upgrade(metadata: FitRepoMetadata, version: Int, items: Sequence<FitRepoItem>): FitRepoMetadata {
			if (version == 0) {
				// Ids of fits this fit depends on also count, so a new fit id never collides with
				// a referenced one; with no fits the result is 0.
				val maxFitId = items.mapNotNull {(it as? FitRepoItem.Fit)?.storedFit}.maxOfOrNull {max(it.id!!, it.dependencyFitIds.maxOrNull() ?: 0)} ?: 0
				val maxSkillSetId = items.mapNotNull {(it as? FitRepoItem.SkillSet)?.storedSkillSet}.maxOfOrNull {it.id!!} ?: 0
				return FitRepoMetadata(maxFitId = maxFitId, maxSkillSetId = maxSkillSetId)
			} else {
				// Only version 0 predates stored metadata and can be rebuilt from the items; any
				// other unknown version means the file is unreadable.
				throw CorruptFitRepository("Unknown metadata format version: $version")
			}
		}
	}
}
