package ixlavik.utils

import kotlinx.io.Buffer
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.files.Path
import kotlinx.io.readByteArray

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
            val metadataBytes = Buffer().also { userMetadataSerializer.writeItem(it, metadata) }
            // A serialized form of a different length than before moves the data section to just
            // past it; entry positions are relative to the data section, so they stay valid.
            val dataSection = if (USER_METADATA_POSITION + metadataBytes.size != dataPosition)
                file.readAt(dataPosition) { it.readByteArray() }
            else
                null
            file.writeAt(USER_METADATA_POSITION) {
                it.write(metadataBytes, metadataBytes.size)
            }
            if (dataSection != null) {
                dataPosition = file.position
                file.writeAt(dataPosition) { it.write(dataSection) }
                file.setLength(file.position)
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
                userMetadata = initialUserMetadata(),
                userMetadataSerializer = userMetadataSerializer,
            )
        }
        // The header is read after any initialization, so an empty file and an existing file take
        // the same path.
        val metadata = file.readMetadata()
        if (metadata.storageFormatVersion < STORAGE_FORMAT_VERSION) {
            println("Upgrading stored collection at $storageFile from version ${metadata.storageFormatVersion} to 2")
            file.upgrade(metadata.storageFormatVersion, metadata, initialUserMetadata, userMetadataSerializer)
        }

        storedUserMetadata = file.readAt(USER_METADATA_POSITION) {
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
                    serializer = itemSerializer,
                    itemFormatVersion = metadata.itemFormatVersion,
                    position = positionInDataSection,
                    auxBuffer = auxBuffer,
                )
                positionInDataSection += entry.totalBytes
                entries.add(entry)
            }
        }

        val userMetadataFormatChanged = metadata.userMetadataFormatVersion != userMetadataSerializer.itemFormatVersion
        val itemFormatChanged = metadata.itemFormatVersion != itemSerializer.itemFormatVersion
        val entriesDeleted = entries.any { it.isDeleted }

        // Any format change or deleted entry rewrites every live item in the current format, so
        // after opening, all stored items share one version and no deleted entries remain.
        if (userMetadataFormatChanged || itemFormatChanged || entriesDeleted) {
            if (userMetadataFormatChanged) {
                storedUserMetadata = userMetadataUpgrader(storedUserMetadata, metadata.userMetadataFormatVersion, items())
                file.writeAt(USER_METADATA_POSITION) {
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
            file.writeMetadata(
                Metadata(
                    storageFormatVersion = STORAGE_FORMAT_VERSION,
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
        file.writeEntryCount(entries.size)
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
            file.markEntryDeleted(dataPosition, entry)
            deletedCount += 1
        }

        if (entries.isNotEmpty()) {
            // indexOfLast gives -1 when every entry is deleted, so firstTailIndex becomes 0 and
            // the whole data section is truncated. For example, entries [live, deleted, deleted]
            // give 1, truncating at the second entry's position.
            val firstTailIndex = 1 + entries.indexOfLast { !it.isDeleted }
            if (firstTailIndex < entries.size) {
                val firstTailEntry = entries[firstTailIndex]
                file.setLength(dataPosition + firstTailEntry.position)
                entries.removeTailFrom(firstTailIndex)
                // Removing tail entries thus requires rewriting the number of entries.
                file.writeEntryCount(entries.size)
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

private data class Metadata(
    val storageFormatVersion: Int,
    val itemFormatVersion: Int,
    val entryCount: Int,
    val userMetadataFormatVersion: Int,
)

/**
 * Metadata is four ints, which fill bytes 0 to 15, so user metadata starts at byte 16.
 */
private const val STORAGE_FORMAT_VERSION = 2
private const val METADATA_POSITION = 0L
/**
 * The entry count is the third int of the metadata, at bytes 8 to 11, so it can be rewritten
 * alone.
 */
private const val ENTRY_COUNT_POSITION = 8L
private const val USER_METADATA_POSITION = 16L

private fun <M> initializeFile(
    file: RandomAccessFile,
    itemFormatVersion: Int,
    userMetadata: M,
    userMetadataSerializer: StoredCollection.Serializer<M>,
) {
    file.writeMetadata(
        Metadata(
            storageFormatVersion = STORAGE_FORMAT_VERSION,
            itemFormatVersion = itemFormatVersion,
            entryCount = 0,
            userMetadataFormatVersion = userMetadataSerializer.itemFormatVersion,
        )
    )
    // User metadata goes right after the fixed header, at byte 16.
    file.writeAt(USER_METADATA_POSITION) {
        userMetadataSerializer.writeItem(it, userMetadata)
    }
}

private fun RandomAccessFile.writeMetadata(metadata: Metadata) {
    writeAt(METADATA_POSITION) {
        it.writeInt(metadata.storageFormatVersion)
        it.writeInt(metadata.itemFormatVersion)
        it.writeInt(metadata.entryCount)
        it.writeInt(metadata.userMetadataFormatVersion)
    }
}

private fun RandomAccessFile.writeEntryCount(count: Int) {
    writeAt(ENTRY_COUNT_POSITION) {
        it.writeInt(count)
    }
}

private fun RandomAccessFile.readMetadata() =
    readAt(METADATA_POSITION) {
        // Backward compatible
        val storageFormatVersion = it.readInt()
        val itemFormatVersion = it.readInt()
        val entryCount = it.readInt()
        // Version 1 files have no user metadata version field, so those files read it as 0.
        val userMetadataFormatVersion =
            if (storageFormatVersion >= 2) it.readInt() else 0

        Metadata(
            storageFormatVersion = storageFormatVersion,
            itemFormatVersion = itemFormatVersion,
            entryCount = entryCount,
            userMetadataFormatVersion = userMetadataFormatVersion,
        )
    }

@Suppress("UNUSED_PARAMETER")
private fun <M> RandomAccessFile.upgrade(
    fromVersion: Int,
    metadata: Metadata,
    initialUserMetadata: () -> M,
    userMetadataSerializer: StoredCollection.Serializer<M>,
) {
    // empty
}

private fun <T> Source.readEntry(
    serializer: StoredCollection.Serializer<T>,
    itemFormatVersion: Int,
    position: Long,
    auxBuffer: Buffer,
): Entry<T> {
    // Each entry is laid out as a one-byte deleted flag, a four-byte length, then length bytes of
    // item data.
    val isDeleted = readByte().toInt() != 0
    val length = readInt()
    if (length < 0)
        throw CorruptedStoredCollection("Read negative item length")

    // A deleted entry still takes up its bytes, so it is skipped by length and returned with a
    // null item, keeping later positions correct.
    return if (isDeleted) {
        skip(length.toLong())
        Entry(null, position, length)
    } else {
        // All interface methods should keep buffer empty
        auxBuffer.clear()
        // Copying exactly length bytes first means the serializer can only read this entry's
        // bytes, even if it reads less than was written.
        auxBuffer.write(this, length.toLong())

        val item = serializer.readItem(auxBuffer, itemFormatVersion)
        Entry(item, position, length)
    }
}

private fun <T> Sink.writeEntry(
    item: T,
    positionInDataSection: Long,
    serializer: StoredCollection.Serializer<T>,
    auxBuffer: Buffer
): Entry<T> {
    // All interface methods should keep buffer empty
    auxBuffer.clear()
    serializer.writeItem(auxBuffer, item)
    // The item is serialized into the buffer first because its length must be written before its
    // bytes.
    val length = auxBuffer.size.toInt()

    writeByte(0) // isDeleted flag
    writeInt(length)
    auxBuffer.transferTo(this)

    return Entry(item, positionInDataSection, length)
}

private fun RandomAccessFile.markEntryDeleted(dataPosition: Long, entry: Entry<*>) {
    // Only the flag byte at the start of the entry is overwritten; length and data stay put, so
    // the data section never shifts.
    writeAt(dataPosition + entry.position) { it.writeBoolean(true) } // Set isDeleted flag
}

/**
 * Creates a [StoredCollection] without user metadata.
 *
 * Values are stored in [storageFile] file in binary format, where
 * stored values content is defined by [itemSerializer].
 */
fun <T> StoredCollection(
    storageFile: Path,
    itemSerializer: StoredCollection.Serializer<T>,
) = StoredCollection(
    storageFile = storageFile,
    userMetadataSerializer = StoredCollection.UnitSerializer,
    initialUserMetadata = { Unit },
    userMetadataUpgrader = { _, _, _ -> Unit },
    itemSerializer = itemSerializer,
)

/** An entry. A null item means it was deleted. */
private class Entry<out T>(
    val item: T?,
    val position: Long,
    val length: Int
) {
    /**
     * An entry is deleted exactly when its item is null; position and length are kept so the space
     * stays accounted for.
     */
    val isDeleted: Boolean get() = item == null

    /** Returns the entry with the item removed. */
    fun deleted(): Entry<T> =
        Entry<T>(null, position, length)

    /**
     * Total on-disk size, e.g. a length of 10 takes 4 + 1 + 10 = 15 bytes.
     */
    val totalBytes: Long get() =
        // Header (5) | data (length)
        4L + 1L + length
}
