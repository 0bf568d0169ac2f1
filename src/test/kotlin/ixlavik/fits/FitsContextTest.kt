/*
 * Exercises the fits context against a store in a temporary directory. Fits are edited, the
 * context is closed and reopened from the same directory, and what survived is then checked. A
 * second test checks that the auto-suggest search follows renames, retagging and deletion. open
 * must run before IxlavikContext.fits is used, and the AfterTest close shuts the shared context
 * after each test.
 */
package ixlavik.fits

import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.initializeTestContext
import ixlavik.fitting.items.Module
import ixlavik.loadEveData
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class FitsContextTest {
    private val dir = createTempDirectory("fits")
    private val eveData = loadEveData()

    /**
     * Opening and reopening both go through here, so the reopened context reads the same directory
     * and the same data.
     */
    private suspend fun open() = initializeTestContext(dir, eveData)

    @AfterTest
    fun close() = IxlavikContext.close()

    @Test
    fun `fits are kept through add, rename, tag, edit, duplicate and delete`() = runBlocking {
        open()
        val caracal = eveData.shipType("Caracal")
        val damageControl = eveData.moduleType("Damage Control I")
        with(IxlavikContext.fits) {
            val kiting = addNew(caracal, "Missile boat")
            setName(kiting, "Kiting")
            setTags(kiting, listOf("pvp"))
            val engineFit = engineFitOf(kiting)
            // The damage control goes into low slot 0, which is where the check after reopening
            // looks for it in both fits.
            modifyAndSave { setState(fitModule(engineFit, damageControl, 0), Module.State.ACTIVE) }
            // Duplicated after the module edit, so the copy must also hold the active damage
            // control.
            duplicate(kiting, "Brawling", tags = emptyList())
            delete(listOf(addNew(caracal, "Doomed")))
        }

        // Closing and reopening makes every assertion below read what was stored rather than what
        // is held in memory.
        IxlavikContext.close()
        open()
        val handles = IxlavikContext.fits.handles
        // Kiting and Brawling must come back in that order with their tags, and the deleted Doomed
        // fit must be absent.
        assertEquals(listOf("Kiting" to listOf("pvp"), "Brawling" to emptyList()), handles.map { it.name to it.requireStoredFit().tags })
        for (handle in handles) {
            val module = IxlavikContext.fits.engineFitOf(handle).modules.inSlot(ModuleSlotType.LOW, 0)!!
            assertEquals(damageControl to Module.State.ACTIVE, module.type to module.state)
        }
        // Ids freed by deletion are not handed out again.
        assertEquals(4, IxlavikContext.fits.addNew(caracal, "New").fitId)
    }

    @Test
    fun `fit search finds fits by part of their name, their ship and their tag`() = runBlocking {
        open()
        val caracal = eveData.shipType("Caracal")
        val fits = IxlavikContext.fits
        val kiting = fits.addNew(caracal, "Kiting Missiles", tags = listOf("pvp"))
        val mission = fits.addNew(caracal, "Mission runner")
        val search = IxlavikContext.fitsAutoSuggest
        // Every query word has to match: Mission runner contains "mis" but not "kit", so only
        // Kiting Missiles is found.
        assertEquals(listOf(kiting), search("kit mis"))
        // "cara" is in neither name, so both fits are found through their ship.
        assertEquals(setOf(kiting, mission), search("cara")!!.toSet())
        assertEquals(listOf(kiting), search("pvp"))
        fits.setTags(mission, listOf("pve"))
        fits.setName(kiting, "Sniper")
        assertEquals(listOf(mission), search("pve"))
        // After the rename the old name no longer matches, so the search follows setName.
        assertEquals(emptyList(), search("kit"))
        fits.delete(listOf(mission))
        assertEquals(listOf(kiting), search("cara"))
        // A blank query gives null rather than an empty list.
        assertEquals(null, search(" "))
    }
}
