/*
 * Applies the load charges and pack for battle actions to a stored Caracal through an
 * UndoRedoQueue over a FitEditorUndoRedoContext. It checks their effect on charges and cargo, then
 * undoes them one step at a time in reverse order.
 */
package ixlavik.ui.fiteditor

import ixlavik.initializeTestContext
import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.loadEveData
import ixlavik.utils.UndoRedoQueue
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FitActionsTest {
    private val dir = createTempDirectory("fit-actions")
    private val eveData = loadEveData()

    @AfterTest
    fun close() = IxlavikContext.close()

    @Test
    fun `load charges and pack for battle are undoable edits of the stored fit`() = runBlocking {
        initializeTestContext(dir, eveData)
        val fits = IxlavikContext.fits
        val fit = fits.engineFitOf(fits.addNew(eveData.shipType("Caracal"), "Packed"))
        fits.modifyAndSave {
            fitModule(fit, eveData.moduleType("Light Missile Launcher II"), 0)
            fitModule(fit, eveData.moduleType("Medium Capacitor Booster II"), 0)
        }
        val launcher = fit.modules.inSlot(ModuleSlotType.HIGH, 0)!!
        val context = FitEditorUndoRedoContext(null, ModuleSlotGroupsState(fit, IxlavikContext.fitEditorSavedFitStateFor(fit))) {}
        val queue = UndoRedoQueue { context }

        queue.performAndAppend(loadChargesAction(fit)!!)
        assertTrue(fit.modules.all.all { it.loadedCharge != null })
        // With every module loaded, loadChargesAction returns null rather than an empty action.
        assertNull(loadChargesAction(fit), "nothing left to load")

        // Cleared before the action is built, so the packed cargo must hold no cap booster.
        IxlavikContext.settings.packForBattleDialogSettings.selectCapBoosters.value = false
        queue.performAndAppend(packForBattleAction(fit)!!)
        val cargo = fit.cargohold.contents.map { it.type }
        assertTrue(launcher.loadedCharge!!.type in cargo)
        assertTrue(cargo.none { itemIsCapBooster(eveData, it) })

        // The first undo reverts packing and empties the cargo; the second reverts the loading.
        queue.undo()
        assertTrue(fit.cargohold.contents.isEmpty())
        queue.undo()
        assertEquals(null, launcher.loadedCharge)
    }
}
