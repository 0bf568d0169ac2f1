/*
 * Checks that FittingRepository.create refuses a file whose stored item format version it cannot
 * read, and that it reports a newer version differently from one never written.
 */
package ixlavik.storage

import ixlavik.loadEveData
import java.io.RandomAccessFile
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path

class FittingRepositoryTest {
    private val file = createTempDirectory("repo").resolve("fits.dat").toFile()

    private fun withStoredItemFormatVersion(version: Int) {
        // Overwrites the four bytes at offset 4, which this test treats as the item format
        // version, as a big-endian int.
        RandomAccessFile(file, "rw").use { it.seek(4); it.writeInt(version) }
    }

    @Test
    fun `files the recovery code cannot load are refused`() {
        val repo = FittingRepository.create(Path(file.path))
        runBlocking {
            repo.addFit(StoredFit.newEmpty("Fit", emptyList(), null, loadEveData().shipType("Caracal"), null, null))
        }
        // Closed first, so the repository no longer holds the file while its bytes are edited.
        repo.close()
        // Written by a newer version of the program: the downgrade is reported.
        withStoredItemFormatVersion(18)
        assertFailsWith<PossibleAppDowngradeException> { FittingRepository.create(Path(file.path)) }
        // No version ever written: the file is corrupt.
        withStoredItemFormatVersion(5000)
        assertFailsWith<CorruptFitRepository> { FittingRepository.create(Path(file.path)) }
    }
}
