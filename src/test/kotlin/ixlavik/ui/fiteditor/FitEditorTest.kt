/*
 * Drives a live FitEditor the way a user would, with typed names, key presses, context menus and
 * the test clipboard, then reads the resulting Fit object directly to check each edit. Each test
 * makes a fresh fit with newFit and opens it with editor, then acts on rows by test tag through
 * typeInto and keys from FitEditorTestBase. Most edits are followed by Command-Z, and sometimes
 * Command-Y, on a row to show that the change went through the undo stack as one step and can be
 * reapplied. Refused edits are checked through snackbarMessage, which must be polled because the
 * message appears after the key press.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.rightClick
import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.TestTags
import ixlavik.fitting.items.Module
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class FitEditorTest : FitEditorTestBase() {
    @Test
    fun moduleFittedByNameChangesStateLoadsChargeAndUndoes() {
        val fit = newFit()
        val highSlot0 = TestTags.FitEditor.moduleRow(ModuleSlotType.HIGH, 0)
        editor(fit) {
            typeInto(highSlot0, "Light Missile Launcher I")
            // inSlot gives null for an empty slot, so the !! fails the test here if typing the
            // name fitted nothing.
            val launcher = fit.modules.inSlot(ModuleSlotType.HIGH, 0)!!
            assertEquals("Light Missile Launcher I", launcher.type.name)
            // Weapons are grouped: the launcher went into as many slots as there are hardpoints
            assertEquals(fit.fitting.launcherHardpoints.total, fit.modules.all.count { it.type == launcher.type })
            assertEquals(Module.State.ACTIVE, launcher.state)
            // A newly fitted launcher comes loaded with its preloaded charge, in the same step
            val preloaded = "Caldari Navy Scourge Light Missile"
            assertTrue(fit.modules.all.all { it.loadedCharge?.type?.name == preloaded })

            // Space on the selected row changes the module's state; as asserted below, ACTIVE goes
            // to ONLINE.
            keys(highSlot0, listOf(Key.Spacebar))
            assertEquals(Module.State.ONLINE, fit.modules.inSlot(ModuleSlotType.HIGH, 0)!!.state)

            // Typing into the charge row of slot 0 reloads every launcher of the group, not only
            // the one in that slot.
            typeInto(TestTags.FitEditor.chargeRow(ModuleSlotType.HIGH, 0), "Scourge Light Missile")
            assertTrue(fit.modules.all.filter { it.type == launcher.type }.all { it.loadedCharge?.type?.name == "Scourge Light Missile" })

            // Undo takes back only the charge change, so the preloaded charge returns while the
            // launcher stays fitted.
            keys(highSlot0, listOf(Key.Z), withCommand = true)
            assertEquals(preloaded, fit.modules.inSlot(ModuleSlotType.HIGH, 0)!!.loadedCharge?.type?.name)
            // Redo reapplies the charge change that was just undone.
            keys(highSlot0, listOf(Key.Y), withCommand = true)
            assertEquals("Scourge Light Missile", fit.modules.inSlot(ModuleSlotType.HIGH, 0)!!.loadedCharge?.type?.name)
        }
    }

    @Test
    fun moduleMovedUpUndoably() {
        val fit = newFit()
        val mediumSlot1 = TestTags.FitEditor.moduleRow(ModuleSlotType.MEDIUM, 1)
        // Names in medium slots 0 and 1, with null for an empty slot, so the rack order can be
        // compared as one list.
        fun mediumRack() = (0..1).map { fit.modules.inSlot(ModuleSlotType.MEDIUM, it)?.type?.name }
        editor(fit) {
            typeInto(TestTags.FitEditor.moduleRow(ModuleSlotType.MEDIUM, 0), "Warp Disruptor I")
            typeInto(mediumSlot1, "Stasis Webifier I")
            // Move Up is reached through the context menu of slot 1, so it trades places with the
            // module in slot 0.
            onNodeWithTag(mediumSlot1).performMouseInput { rightClick() }
            onNodeWithText("Move Up").performClick()
            // Lets the edit started by the menu click settle before the fit is read.
            waitForIdle()
            assertEquals(listOf("Stasis Webifier I", "Warp Disruptor I"), mediumRack())
            // One undo restores the earlier order, so the move was a single undoable step.
            keys(mediumSlot1, listOf(Key.Z), withCommand = true)
            assertEquals(listOf("Warp Disruptor I", "Stasis Webifier I"), mediumRack())
        }
    }

    @Test
    fun cutCopyPasteAndRefusals() {
        val fit = newFit()
        val lowSlot0 = TestTags.FitEditor.moduleRow(ModuleSlotType.LOW, 0)
        val lowSlot1 = TestTags.FitEditor.moduleRow(ModuleSlotType.LOW, 1)
        editor(fit) {
            // Pasting plain text fits the module it names; the test clipboard is set directly
            // rather than by copying a row.
            clipboard.text = "Damage Control I"
            keys(lowSlot0, listOf(Key.V), withCommand = true)
            assertEquals("Damage Control I", fit.modules.inSlot(ModuleSlotType.LOW, 0)?.type?.name)

            // Clearing the clipboard first means the next assertion can only pass if Command-C
            // wrote to it.
            clipboard.text = null
            keys(lowSlot0, listOf(Key.C), withCommand = true)
            assertEquals("Damage Control I", clipboard.text)
            keys(lowSlot1, listOf(Key.V), withCommand = true)
            assertEquals("Damage Control I", fit.modules.inSlot(ModuleSlotType.LOW, 1)?.type?.name)
            // Cut empties slot 0, while slot 1 keeps its pasted copy.
            keys(lowSlot0, listOf(Key.X), withCommand = true)
            assertNull(fit.modules.inSlot(ModuleSlotType.LOW, 0))

            // A module of another rack is refused with its reason; text naming no module too
            keys(TestTags.FitEditor.moduleRow(ModuleSlotType.HIGH, 0), listOf(Key.V), withCommand = true)
            // The refused paste leaves the high slot empty.
            assertNull(fit.modules.inSlot(ModuleSlotType.HIGH, 0))
            waitUntil { snackbarMessage != null }
            assertEquals("Damage Control I is not a High slot module", snackbarMessage)
            // Dismissing this message lets the next waitUntil see only the message of the next
            // refusal.
            snackbar.materialState.currentSnackbarData?.dismiss()

            clipboard.text = "Not an item at all"
            keys(lowSlot0, listOf(Key.V), withCommand = true)
            waitUntil { snackbarMessage != null }
            assertEquals("No module named \"Not an item at all\"", snackbarMessage)

            // An in-game item link fits the mutated module the web API answers with, undoably
            val damageControl = IxlavikContext.eveData.moduleType("Damage Control I")
            clipboard.text = "<url=showinfo:${damageControl.itemId}//1234567890>Mutated Damage Control</url>"
            keys(lowSlot0, listOf(Key.V), withCommand = true)
            // This paste waits on a web answer, so the test polls for the filled slot with a ten
            // second timeout.
            waitUntil(timeoutMillis = 10_000) { fit.modules.inSlot(ModuleSlotType.LOW, 0) != null }
            assertEquals(damageControl, fit.modules.inSlot(ModuleSlotType.LOW, 0)!!.type.mutation?.baseType)

            // Edit Mutation sets a mutated attribute's value within its range, undoably
            val mutation = fit.modules.inSlot(ModuleSlotType.LOW, 0)!!.type.mutation!!
            // The first mutated attribute and its current value are kept, so the undo below can be
            // checked against them.
            val (attribute, value) = mutation.mutatedAttributesAndValues().first()
            // The lower end of the mutaplasmid's range for this attribute is a value inside the
            // range.
            val newValue = mutation.mutaplasmid.valueRange(damageControl, attribute)!!.start
            onNodeWithTag(lowSlot0).performMouseInput { rightClick() }
            onNodeWithText("Edit Mutation…").performClick()
            // The first editable text field of the dialog is taken as the field of that first
            // attribute.
            onAllNodes(hasSetTextAction())[0].performTextReplacement(newValue.toString())
            onNodeWithText("OK").performClick()
            waitForIdle()
            // The stored value is converted to Double to compare it with newValue.
            assertEquals(newValue, mutation.mutatedAttributesAndValues().first().second.toDouble())
            keys(lowSlot0, listOf(Key.Z), withCommand = true)
            assertEquals(value, mutation.mutatedAttributesAndValues().first().second)

            // Revert Mutation puts back the base module, undoably
            onNodeWithTag(lowSlot0).performMouseInput { rightClick() }
            onNodeWithText("Revert Mutation").performClick()
            waitForIdle()
            assertEquals(damageControl, fit.modules.inSlot(ModuleSlotType.LOW, 0)!!.type)
            // The first undo takes back the revert and brings back the same mutation; the second
            // takes back the link paste, since the mutation edit was already undone.
            keys(lowSlot0, listOf(Key.Z), withCommand = true)
            assertEquals(mutation, fit.modules.inSlot(ModuleSlotType.LOW, 0)!!.type.mutation)
            keys(lowSlot0, listOf(Key.Z), withCommand = true)
            assertNull(fit.modules.inSlot(ModuleSlotType.LOW, 0))
        }
    }

    @Test
    fun headerSetsSkillSetAndFlagshipAndShowsFitIssues() {
        val fit = newFit()
        val fits = IxlavikContext.fits
        // CPU output under the default skill set, read before anything changes.
        val cpu = fit.fitting.cpu.total
        runBlocking { fits.modifyAndSave { fitModule(fit, IxlavikContext.eveData.moduleType("Damage Control I"), 4) } }
        // The active tournament is cleared in the finally block, so a failing test does not leave
        // it set.
        IxlavikContext.settings.activeTournamentId = "atxxii"
        try {
            editor(fit) {
                onNodeWithTag("skill-set").performClick()
                onNodeWithText("All Skills 0").performClick()
                // Choosing the zero skill set lowers the CPU output; waitUntil polls until the fit
                // shows it.
                waitUntil { fit.fitting.cpu.total < cpu }
                // Undo from a module row also takes back the skill set change, bringing the CPU
                // back to its starting value.
                keys(TestTags.FitEditor.moduleRow(ModuleSlotType.HIGH, 0), listOf(Key.Z), withCommand = true)
                waitUntil { fit.fitting.cpu.total == cpu }

                onNodeWithText("Flagship").performClick()
                // The flag is checked on the stored fit the store holds for this fit, not on the
                // engine fit.
                waitUntil { fits.handleOf(fit).storedFit!!.isFlagship }

                // The low rack of a Caracal has 3 slots
                onNodeWithText("Modules fitted past the low rack").assertExists()
            }
        } finally {
            IxlavikContext.settings.activeTournamentId = null
        }
    }

    @Test
    fun headerSecurityStatusScalesTheHullBonus() {
        val fit = newFit("Tholos")
        // Armor HP before any security status is set.
        val armorHp = fit.defenses.armor.hp.doubleValue
        val highSlot0 = TestTags.FitEditor.moduleRow(ModuleSlotType.HIGH, 0)
        editor(fit) {
            onNodeWithTag("security-status").performClick().performTextReplacement("5")
            // Clicks a module row and presses nothing, taking focus from the field before waiting
            // for the change.
            keys(highSlot0, emptyList())
            // The Tholos's role bonus is -2% armor HP per point of security status
            waitUntil { fit.defenses.armor.hp.doubleValue != armorHp }
            // Worked: 5 points at -2% each is -10%, so armor HP ends at 0.9 of its start, compared
            // within 1e-9.
            assertEquals(armorHp * 0.9, fit.defenses.armor.hp.doubleValue, 1e-9)
            keys(highSlot0, listOf(Key.Z), withCommand = true)
            // Undo restores the exact starting value.
            assertEquals(armorHp, fit.defenses.armor.hp.doubleValue)
        }
    }

    @Test
    fun droneGroupAddedAndResizedAndCargoFilled() {
        val fit = newFit("Vexor")
        editor(fit) {
            typeInto(TestTags.FitEditor.emptyRow("drone"), "Hobgoblin I")
            val group = fit.drones.all.single()
            assertEquals("Hobgoblin I", group.type.name)
            // The size of the new group is read, not assumed.
            val size = group.size
            // Equals on the selected drone row grows the group by one.
            keys(TestTags.FitEditor.droneRow(0), listOf(Key.Equals))
            assertEquals(size + 1, fit.drones.all.single().size)

            // An in-game item link adds the mutated drone the web API answers with
            clipboard.text = "<url=showinfo:${group.type.itemId}//1234567890>Mutated Hobgoblin</url>"
            keys(TestTags.FitEditor.emptyRow("drone"), listOf(Key.V), withCommand = true)
            // The mutated drone goes into a second group, at index 1.
            waitUntil(timeoutMillis = 10_000) { fit.drones.all.size == 2 }
            assertNotNull(fit.drones.all[1].type.mutation)

            typeInto(TestTags.FitEditor.emptyRow("cargo"), "Antimatter Charge M")
            // Two presses of Equals raise the amount by two, so with the final 3 the typed item
            // started at 1.
            keys(TestTags.FitEditor.cargoRow(0), listOf(Key.Equals, Key.Equals))
            assertEquals("Antimatter Charge M", fit.cargohold.contents.single().type.name)
            assertEquals(3, fit.cargohold.contents.single().amount)
        }
    }
}
