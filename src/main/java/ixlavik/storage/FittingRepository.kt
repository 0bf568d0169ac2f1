package ixlavik.storage

import kotlinx.io.Sink
import kotlinx.io.Source
import ixlavik.utils.StoredCollection

private fun StoredFit.asRepoItem() = FitRepoItem.Fit(this)

private fun StoredSkillSet.asRepoItem() = FitRepoItem.SkillSet(this)

private val Serializer = object: StoredCollection.Serializer<FitRepoItem> {
	private val FIT_TYPE_ID = 1
	private val SKILL_SET_TYPE_ID = 2
	
	// Maps each repository format version to the fit and skill set formats it used; a null skill
	// set format means items had no type id and were all fits.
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

	// Writing always uses the newest repository version, so every new version must be added here
	// with its item formats.
	override val itemFormatVersion = itemFormatVersionsByRepoFormatVersion.keys.max()

	override fun readItem(input: Source, formatVersion: Int): FitRepoItem {
		// Versions up to 1000 above the newest known one are taken as written by a newer app, not
		// as corruption; beyond that they fall through to the corrupt-version error.
		if (formatVersion <= itemFormatVersion + 1000 && itemFormatVersion + 1 <= formatVersion) { //Newer format than this app knows
			throw PossibleAppDowngradeException()
		}
		val formatVersions = itemFormatVersionsByRepoFormatVersion[formatVersion]
		if (formatVersions == null) {
			throw CorruptFitRepository("Bad format version: $formatVersion")
		}
		// These files have no type id prefix, so reading one here would misparse the fit data.
		if (formatVersions.skillSets == null) { //Reads older serialization format that used to be only fits
			return FitRepoItem.Fit(StoredFitSerializer.readItem(input, formatVersions.fits))
		}
		//Otherwise format handles multiple types of items
		val typeId = input.readInt()
		return when (typeId) {
			FIT_TYPE_ID -> StoredFitSerializer.readItem(input, formatVersions.fits).asRepoItem()
			SKILL_SET_TYPE_ID -> StoredSkillSetSerializer.readItem(input, formatVersions.skillSets).asRepoItem()
			else -> throw CorruptFitRepository("Bad item type id: $typeId")
		}
	}

	// Always writes the type id, since writes use a version whose skill set format is non-null.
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
