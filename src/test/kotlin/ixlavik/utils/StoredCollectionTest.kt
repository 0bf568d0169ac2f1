/*
 * Tests StoredCollection on real temporary files: removing and compacting entries, rewriting user
 * metadata, upgrading from an older item format, and refusing a damaged file. Each test closes the
 * collection and reopens the same path, so what it checks is what was actually written to disk.
 */
package ixlavik.utils

import ixlavik.raf.readUTF
import ixlavik.raf.writeUTF
import java.io.DataOutputStream
import java.io.FileOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.files.Path

class StoredCollectionTest {
    private val dir = createTempDirectory("stored-collection")

    /** Version 1 stores a name; version 2 a name and a number. */
    private class NameSerializer(override val itemFormatVersion: Int) : StoredCollection.Serializer<Pair<String, Int>> {
        override fun writeItem(output: Sink, item: Pair<String, Int>) {
            output.writeUTF(item.first)
            if (itemFormatVersion >= 2) output.writeInt(item.second)
        }

        override fun readItem(input: Source, formatVersion: Int) =
            input.readUTF() to (if (formatVersion >= 2) input.readInt() else 0)
    }

    /**
     * The upgrader records the old version it was called with and keeps the name while setting the
     * number to 7, so tests can see that an upgrade ran.
     */
    private fun open(path: Path, version: Int, upgrades: MutableList<Int> = mutableListOf()) = StoredCollection(
        storageFile = path,
        userMetadataSerializer = NameSerializer(version),
        initialUserMetadata = { "meta" to 1 },
        userMetadataUpgrader = { metadata, oldVersion, _ -> upgrades.add(oldVersion); metadata.first to 7 },
        itemSerializer = NameSerializer(version),
    )

    @Test
    fun `deleted entries are skipped and compacted away`() {
        val path = Path(dir.resolve("c.dat").toString())
        open(path, 2).apply {
            add("a" to 1, "b" to 2, "c" to 3)
            // removeMatching returns how many entries it removed: here only "b".
            assertEquals(1, removeMatching { it.first == "b" })
            close()
        }
        val reopened = open(path, 2)
        // After reopening, the removed "b" is not read back.
        assertEquals(listOf("a" to 1, "c" to 3), reopened.items().toList())
        assertEquals(true, reopened.remove("c" to 3))
        reopened.add("d" to 4)
        // Metadata of another length moves the entries, which read back whole
        reopened.userMetadata = "a longer name" to 2
        reopened.add("e" to 5)
        reopened.userMetadata = "m" to 3
        reopened.close()
        open(path, 2).apply {
            // "c" was removed and "d" and "e" were added around two metadata rewrites; the last
            // metadata written is the one read back.
            assertEquals(listOf("a" to 1, "d" to 4, "e" to 5), items().toList())
            assertEquals("m" to 3, userMetadata)
        }
    }

    @Test
    fun `a file of an older format is upgraded`() {
        val path = Path(dir.resolve("old.dat").toString())
        // Written in format 1, which stores only the name, so the 5 is not kept.
        open(path, 1).apply { add("old" to 5); close() }
        val upgrades = mutableListOf<Int>()
        val upgraded = open(path, 2, upgrades)
        // The item read in the old format gets 0 as its number.
        assertEquals(listOf("old" to 0), upgraded.items().toList())
        // The upgrader ran once, from version 1.
        assertEquals(listOf(1), upgrades)
        // A version 1 file is created with the initial metadata; the upgrader keeps its name
        // "meta" and sets the number to 7.
        assertEquals("meta" to 7, upgraded.userMetadata)
        upgraded.add("new" to 6)
        upgraded.close()
        // Read again in the current format only: the old item was rewritten in it.
        assertEquals(listOf("old" to 0, "new" to 6), open(path, 2).items().toList())
    }

    @Test
    fun `a corrupt file is refused`() {
        val file = dir.resolve("corrupt.dat").toFile()
        DataOutputStream(FileOutputStream(file)).use {
            it.writeInt(2); it.writeInt(2); it.writeInt(1); it.writeInt(2)  // header: one entry
            it.writeUTF("m"); it.writeInt(1)  // user metadata
            it.writeByte(0); it.writeInt(-5)  // entry with a negative length
        }
        // Opening the file fails with CorruptedStoredCollection when it reaches the entry with the
        // negative length.
        assertFailsWith<CorruptedStoredCollection> { open(Path(file.path), 2) }
    }
}
