/*
 * Exercises skill sets through the shared IxlavikContext, then closes and reopens the context on
 * the same directory to check what was saved. A fit that used a deleted set loses its reference,
 * and deleting the built-in default set is refused.
 */
package ixlavik

import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class SkillSetsContextTest {
    private val dir = createTempDirectory("skills")
    private val eveData = loadEveData()

    private suspend fun open() = initializeTestContext(dir, eveData)

    @AfterTest
    fun close() = IxlavikContext.close()

    @Test
    fun `skill sets are kept through add, change and delete`() = runBlocking {
        open()
        val skill = eveData.skillTypes.first()
        val skillSets = IxlavikContext.skillSets
        // The lambda gives the initial skill levels; the last check below reads 3 back for a skill
        // that was not changed.
        val kept = skillSets.add("Kept") { 3 }
        skillSets.setName(kept, "Renamed")
        skillSets.setSkillLevel(kept, skill, 5)
        val deleted = skillSets.add("Deleted") { 1 }
        val fit = IxlavikContext.fits.addNew(eveData.shipType("Caracal"), "Fit")
        IxlavikContext.fits.setSkillSet(fit, deleted)
        skillSets.delete(deleted)
        // Deleting the set the fit used clears the fit's skill set id instead of leaving a stale
        // reference.
        assertEquals(null, fit.requireStoredFit().skillSetId)
        assertFailsWith<IllegalArgumentException> { skillSets.delete(BuiltInSkillSets.default) }

        IxlavikContext.close()
        // Reopening reads everything back from dir. Only the renamed set remains as a user set,
        // because the other one was deleted.
        open()
        val handle = IxlavikContext.skillSets.userHandles.single()
        assertEquals("Renamed", handle.name)
        assertEquals(5, handle.levelOfSkill(skill))
        // A skill that was never set individually keeps the level from the add lambda, which is 3.
        assertEquals(3, handle.levelOfSkill(eveData.skillTypes.last()))
    }
}
