package ixlavik.utils

import kotlinx.io.Buffer
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.files.Path

import ixlavik.raf.RandomAccessFile

/**
 * A collection of items stored in a single file, together with user-defined metadata.
 *
 * @constructor Wraps the storage of a file at [storageFile].
 * If the file is empty, initializes it to an empty collection.
 * Calls [userMetadataUpgrader] if the format version has been changed by [userMetadataSerializer].
 * [initialUserMetadata] is only used if the file is empty.
 */
class StoredCollection<M, T>(
    storageFile: Path,
    private val userMetadataSerializer: Serializer<M>,
    initialUserMetadata: () -> M,
    userMetadataUpgrader: (existingMetadata: M, oldVersion: Int, items: Sequence<T>) -> M,
    private val itemSerializer: Serializer<T>,
) {
    interface Serializer<T> {
        /**
         * The version number for this format for serializing/deserializing objects of type [T].
         * This should be incremented every time the format is changed.
         */
        val itemFormatVersion: Int

        fun writeItem(output: Sink, item: T)

        /**
         * @param formatVersion The version of the format that is being read (<= the current implementation version).
         * Used for maintaining backwards compatibility while being able to change the object format.
         */
        fun readItem(input: Source, formatVersion: Int): T
    }

    /**
     * Layout: a fixed header, then the user metadata at offset 16, then the data section of
     * entries.
     */
    private val file = RandomAccessFile(storageFile, RandomAccessFile.Mode.READ_WRITE)

    private var storedUserMetadata: M

    /**
     * The position in the file where the data section (the entries) begins.
     */
    private var dataPosition: Long

    private val entries: MutableList<Entry<T>>

    var userMetadata: M
        get() = storedUserMetadata

        set(metadata) {
            storedUserMetadata = metadata
            // The metadata is rewritten in place, so a serialized form of a different length than
            // before would shift into the entries that follow it.
            file.writeAt(16L) {
                userMetadataSerializer.writeItem(it, metadata)
            }
        }

    fun items(): Sequence<T> =
        entries.asSequence().mapNotNull { it.item }

    // Reuse the memory allocated by this.
    private val auxBuffer = Buffer()

    init {
        if (file.length() == 0L) {
            initializeFile(
                file = file,
                itemFormatVersion = itemSerializer.itemFormatVersion,
                initialUserMetadata = initialUserMetadata(),
                userMetadataSerializer = userMetadataSerializer,
            )
        }
        // The header is read after any initialization, so an empty file and an existing file take
        // the same path.
        val metadata = readMetadata(file)
        if (metadata.storageFormatVersion < 2) {
            println("Upgrading stored collection at $storageFile from version ${metadata.storageFormatVersion} to 2")
            upgrade(file, metadata.storageFormatVersion, metadata, initialUserMetadata, userMetadataSerializer)
        }

        storedUserMetadata = file.readAt(16L) {
            userMetadataSerializer.readItem(it, metadata.userMetadataFormatVersion)
        }

        // Reading the user metadata leaves the file position just past it, which is where the data
        // section starts.
        dataPosition = file.position
        entries = ArrayList(metadata.entryCount)
        // Entry positions are relative to the data section, so they stay valid if the metadata
        // size changes, only the base moves.
        var positionInDataSection = 0L
        file.readAt(dataPosition) { source ->
            repeat(metadata.entryCount) {
                val entry = source.readEntry(
                    itemSerializer = itemSerializer,
                    itemFormatVersion = metadata.itemFormatVersion,
                    positionInDataSection = positionInDataSection,
                    auxBuffer = auxBuffer,
                )
                positionInDataSection += entry.totalBytes
                entries.add(entry)
            }
        }

        val userMetadataFormatChanged = metadata.userMetadataFormatVersion != userMetadataSerializer.itemFormatVersion
        val itemFormatChanged = metadata.itemFormatVersion != itemSerializer.itemFormatVersion
        val entriesDeleted = entries.any { it.isDeleted() }

        // Any format change or deleted entry rewrites every live item in the current format, so
        // after opening, all stored items share one version and no deleted entries remain.
        if (userMetadataFormatChanged || itemFormatChanged || entriesDeleted) {
            if (userMetadataFormatChanged) {
                storedUserMetadata = userMetadataUpgrader(storedUserMetadata, metadata.userMetadataFormatVersion, items())
                file.writeAt(16L) {
                    userMetadataSerializer.writeItem(it, storedUserMetadata)
                }
                // The current size of the metadata before the data section.
                dataPosition = file.position
            }
            // Rewrite all remaining items, compacting them to the front of the data section.
            var remainingEntryCount = 0
            positionInDataSection = 0L
            file.writeAt(dataPosition) { sink ->
                for (index in entries.indices) {
                    val item = entries[index].item
                    if (item != null) {
                        val entry = sink.writeEntry(item, positionInDataSection, itemSerializer, auxBuffer)
                        positionInDataSection += entry.totalBytes
                        // Compacting in place: remainingEntryCount never exceeds index, so unread
                        // entries are never overwritten.
                        entries[remainingEntryCount++] = entry
                    }
                }
            }
            // Set the file length to the current length (after writing the entries).
            file.setLength(file.position)
            // Drop the entries left over after compaction.
            entries.removeTailFrom(remainingEntryCount)
            // Rewrite metadata to match what is now in [entries].
            writeMetadata(
                file,
                Metadata(
                    storageFormatVersion = 2,
                    itemFormatVersion = itemSerializer.itemFormatVersion,
                    entryCount = entries.size,
                    userMetadataFormatVersion = userMetadataSerializer.itemFormatVersion,
                )
            )
            file.sync()
        }
    }

    /**
     * @throws IOException If there was a problem with file IO.
     */
    fun add(items: Sequence<T>) {
        val currentFileLength = file.length()
        // New entries go at the end of the file; their data-section position is the file length
        // minus the header and metadata.
        var positionInDataSection = currentFileLength - dataPosition
        file.writeAt(currentFileLength) { sink ->
            items.forEach { item ->
                val entry = sink.writeEntry(item, positionInDataSection, itemSerializer, auxBuffer)
                positionInDataSection += entry.totalBytes
                entries.add(entry)
            }
        }
        // The count is written only after the entries, so an interrupted write leaves the old
        // count and the partial tail is ignored.
        writeEntryCount(file, entries.size)
        file.sync()
    }

    /**
     * @throws IOException If there was a problem with file IO.
     */
    fun add(vararg items: T) {
        return add(items.asSequence())
    }

    /**
     * @param maxRemoveCount The count which this function should stop removing items after.
     * @param predicate The predicate for accepting a given item for removal.
     * @return The number of items which were removed, which is <= [maxRemoveCount].
     * @throws IOException If there was a problem with file IO.
     */
    fun removeMatching(maxRemoveCount: Int = Int.MAX_VALUE, predicate: (T) -> Boolean): Int {
        // Lazy, so once maxRemoveCount is reached the predicate is not called on further items.
        val matchingIndices = sequence {
            entries.forEachIndexed { index, entry ->
                val item = entry.item ?: return@forEachIndexed
                if (predicate(item)) {
                    yield(index)
                }
            }
        }
        var deletedCount = 0
        for (index in matchingIndices) {
            if (deletedCount >= maxRemoveCount) break
            val entry = entries[index]
            // Deleted entries stay in place and only get marked, so other entries keep their
            // positions; they are dropped on the next open.
            entries[index] = entry.deleted()
            markEntryDeleted(file, dataPosition, entry)
            deletedCount += 1
        }

        if (entries.isNotEmpty()) {
            // indexOfLast gives -1 when every entry is deleted, so firstTailIndex becomes 0 and
            // the whole data section is truncated. For example, entries [live, deleted, deleted]
            // give 1, truncating at the second entry's position.
            val firstTailIndex = 1 + entries.indexOfLast { !it.isDeleted() }
            if (firstTailIndex < entries.size) {
                val firstTailEntry = entries[firstTailIndex]
                file.setLength(dataPosition + firstTailEntry.position)
                entries.removeTailFrom(firstTailIndex)
                // Removing tail entries thus requires rewriting the number of entries.
                writeEntryCount(file, entries.size)
            }
        }

        file.sync()
        return deletedCount
    }

    fun remove(item: T): Boolean =
        removeMatching(1) { it == item } == 1

    /**
     * @throws IOException If there was a problem with file IO.
     */
    fun close() {
        file.close()
    }

    companion object {
        val UnitSerializer: Serializer<Unit> = object : Serializer<Unit> {
            // Unit writes no bytes, so the version never has to change.
            override val itemFormatVersion: Int = 0

            override fun writeItem(output: Sink, item: Unit) {}
            override fun readItem(input: Source, formatVersion: Int) { }
        }
    }
}
