package ixlavik.ui.fiteditor

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import compose.utils.hostOs
import compose.utils.OperatingSystem
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SnackbarHostState
import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.TestTags
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.ProvideBaseColors
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalComposeUiApi::class)
/** A clipboard of the test's own, as the system one is out of reach on a headless machine. */
private class TestClipboard : Clipboard {
    var text: String? = null
    override suspend fun getClipEntry(): ClipEntry? = text?.let { ClipEntry(StringSelection(it)) }
    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        text = (clipEntry?.nativeClipEntry as? Transferable)?.getTransferData(DataFlavor.stringFlavor) as? String
    }
    override val nativeClipboard get() = error("No native clipboard")
}

@OptIn(ExperimentalTestApi::class)
class FitEditorTest {
    companion object {
        init {
            val dir = Files.createTempDirectory("fit-editor-test")
            IxlavikContext.useTestSettings()
            runBlocking {
                IxlavikContext.initialize(
                    fitsFile = Path(dir.resolve("fits.dat").toString()),
                    tournamentsDirectory = Path(dir.resolve("tournaments").toString()),
                    eveData = eve.data.EveData.loadBundled(),
                    isRunningTest = true,
                ) {}
            }
        }
    }

    private val command = if (hostOs == OperatingSystem.MacOS) Key.MetaLeft else Key.CtrlLeft
    private val clipboard = TestClipboard()
    private val snackbar = SnackbarHostState()

    private fun newFit(shipName: String = "Caracal"): Fit = runBlocking {
        val fits = IxlavikContext.fits
        fits.engineFitOf(fits.addNew(IxlavikContext.eveData.shipType(shipName), "Test $shipName"))
    }

    private fun editor(fit: Fit, block: ComposeUiTest.() -> Unit) = runComposeUiTest {
        setContent {
            IxlavikTheme.ProvideBaseColors(isDarkScheme = false) {
                CompositionLocalProvider(LocalClipboard provides clipboard, LocalSnackbarHostState provides snackbar) {
                    FitEditor(fit)
                }
            }
        }
        block()
    }

    private fun ComposeUiTest.keys(tag: String, keys: List<Key>, withCommand: Boolean = false) {
        mainClock.advanceTimeBy(1000) // so that two clicks on a row are not a double click
        onNodeWithTag(tag).performScrollTo().performClick()
        onNodeWithTag(tag).performKeyInput {
            for (key in keys) {
                if (withCommand) withKeyDown(command) { pressKey(key) } else pressKey(key)
            }
        }
        waitForIdle()
    }

    /** Starts editing the row [tag], types [text] and chooses the first suggestion. */
    private fun ComposeUiTest.typeInto(tag: String, text: String) {
        keys(tag, listOf(Key.Enter))
        onNode(hasSetTextAction()).performTextInput(text)
        waitUntil { onNodeWithText(text, substring = true).let { true } }
        mainClock.advanceTimeBy(500)
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        waitForIdle()
    }

    private val snackbarMessage get() = snackbar.materialState.currentSnackbarData?.message

    @Test
    fun moduleFittedByNameChangesStateLoadsChargeAndUndoes() {
        val fit = newFit()
        val highSlot0 = TestTags.FitEditor.moduleRow(ModuleSlotType.HIGH, 0)
        editor(fit) {
            typeInto(highSlot0, "Light Missile Launcher I")
            val launcher = fit.modules.inSlot(ModuleSlotType.HIGH, 0)!!
            assertEquals("Light Missile Launcher I", launcher.type.name)
            // Weapons are grouped: the launcher went into as many slots as there are hardpoints
            assertEquals(fit.fitting.launcherHardpoints.total, fit.modules.all.count { it.type == launcher.type })
            assertEquals(Module.State.ACTIVE, launcher.state)

            keys(highSlot0, listOf(Key.Spacebar))
            assertEquals(Module.State.ONLINE, fit.modules.inSlot(ModuleSlotType.HIGH, 0)!!.state)

            typeInto(TestTags.FitEditor.chargeRow(ModuleSlotType.HIGH, 0), "Scourge Light Missile")
            assertTrue(fit.modules.all.filter { it.type == launcher.type }.all { it.loadedCharge?.type?.name == "Scourge Light Missile" })

            keys(highSlot0, listOf(Key.Z), withCommand = true)
            assertNull(fit.modules.inSlot(ModuleSlotType.HIGH, 0)!!.loadedCharge)
            keys(highSlot0, listOf(Key.Y), withCommand = true)
            assertEquals("Scourge Light Missile", fit.modules.inSlot(ModuleSlotType.HIGH, 0)!!.loadedCharge?.type?.name)
        }
    }

    @Test
    fun cutCopyPasteAndRefusals() {
        val fit = newFit()
        val lowSlot0 = TestTags.FitEditor.moduleRow(ModuleSlotType.LOW, 0)
        val lowSlot1 = TestTags.FitEditor.moduleRow(ModuleSlotType.LOW, 1)
        editor(fit) {
            clipboard.text = "Damage Control I"
            keys(lowSlot0, listOf(Key.V), withCommand = true)
            assertEquals("Damage Control I", fit.modules.inSlot(ModuleSlotType.LOW, 0)?.type?.name)

            clipboard.text = null
            keys(lowSlot0, listOf(Key.C), withCommand = true)
            assertEquals("Damage Control I", clipboard.text)
            keys(lowSlot1, listOf(Key.V), withCommand = true)
            assertEquals("Damage Control I", fit.modules.inSlot(ModuleSlotType.LOW, 1)?.type?.name)
            keys(lowSlot0, listOf(Key.X), withCommand = true)
            assertNull(fit.modules.inSlot(ModuleSlotType.LOW, 0))

            // A module of another rack is refused with its reason; text naming no module too
            keys(TestTags.FitEditor.moduleRow(ModuleSlotType.HIGH, 0), listOf(Key.V), withCommand = true)
            assertNull(fit.modules.inSlot(ModuleSlotType.HIGH, 0))
            waitUntil { snackbarMessage != null }
            assertEquals("Damage Control I is not a High slot module", snackbarMessage)
            snackbar.materialState.currentSnackbarData?.dismiss()

            clipboard.text = "Not an item at all"
            keys(lowSlot0, listOf(Key.V), withCommand = true)
            waitUntil { snackbarMessage != null }
            assertEquals("No module named \"Not an item at all\"", snackbarMessage)
        }
    }

    @Test
    fun droneGroupAddedAndResizedAndCargoFilled() {
        val fit = newFit("Vexor")
        editor(fit) {
            typeInto(TestTags.FitEditor.emptyRow("drone"), "Hobgoblin I")
            val group = fit.drones.all.single()
            assertEquals("Hobgoblin I", group.type.name)
            val size = group.size
            keys(TestTags.FitEditor.droneRow(0), listOf(Key.Equals))
            assertEquals(size + 1, fit.drones.all.single().size)

            typeInto(TestTags.FitEditor.emptyRow("cargo"), "Antimatter Charge M")
            keys(TestTags.FitEditor.cargoRow(0), listOf(Key.Equals, Key.Equals))
            assertEquals("Antimatter Charge M", fit.cargohold.contents.single().type.name)
            assertEquals(3, fit.cargohold.contents.single().amount)
        }
    }
}
