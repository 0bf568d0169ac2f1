package ixlavik.utils

import kotlinx.io.Buffer
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.files.Path
import ixlavik.raf.RandomAccessFile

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
    userMetadataSerializer = StoredCollection.unitSerializer,
    initialUserMetadata = { Unit },
    upgradeUserMetadata = { _, _, _ -> Unit },
    itemSerializer = itemSerializer,
)
