/*
 * Drives the fit list UI against a fresh IxlavikContext, built in a temporary directory before
 * each test and closed after it. showFitList composes FitList in an offscreen application,
 * captures its window manager and snackbar host state, and swaps in a TestClipboard. Tests then
 * act through the list's menus and dialogs and check the stored fits, the main window's fit, the
 * clipboard, the snackbar and the settings. Stored changes land asynchronously, so checks on them
 * wait with waitUntil.
 */
package ixlavik.ui

import ixlavik.initializeTestContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.OffscreenApplicationUi
import ixlavik.loadEveData
import ixlavik.ui.fiteditor.TestClipboard
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SnackbarHostState
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class FitListTest {
    private val eveData = loadEveData()
    /**
     * A getter rather than a stored value, because each test initializes a new context whose fits
     * replace the previous ones.
     */
    private val fits get() = IxlavikContext.fits
    /**
     * Set only when showFitList composes; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var windowManager: IxlavikWindowManager
    private lateinit var snackbarHostState: SnackbarHostState
    private val clipboard = TestClipboard()

    @BeforeTest
    fun open() = runBlocking {
        val dir = createTempDirectory("fit-list")
        initializeTestContext(dir, eveData)
    }

    @AfterTest
    fun close() = IxlavikContext.close()

    private fun ComposeUiTest.showFitList() = setContent {
        OffscreenApplicationUi {
            windowManager = LocalIxlavikWindowManager.current
            snackbarHostState = LocalSnackbarHostState.current
            CompositionLocalProvider(LocalClipboard provides clipboard) {
                // remember keeps a single WindowFitOpener across recompositions.
                FitList(remember { WindowFitOpener(windowManager, mutableStateOf(false)) }, windowManager.mainWindowFitHandle)
            }
        }
    }

    /**
     * Sorted so comparisons ignore list order; duplicate names stay, so two fits called Kite
     * appear as two entries.
     */
    private fun names() = fits.handles.map { it.name }.sorted()

    private fun ComposeUiTest.contextMenu(fitName: String, item: String) {
        // single throws unless exactly one fit has this name, so it is used only while names are
        // unique.
        onNodeWithTag(FitListTestTags.item(fits.handles.single { it.name == fitName })).performMouseInput { rightClick() }
        onNodeWithText(item).performClick()
    }

    @Test
    fun newFitIsShownThenRenamedDuplicatedAndDeleted() = runComposeUiTest {
        showFitList()
        onNodeWithText("New Fit").performClick()
        onNode(hasSetTextAction() and hasText("Ship Type")).performTextInput("Caracal")
        onNode(hasSetTextAction() and hasText("Fit Name")).performTextInput("Alpha")
        onNodeWithText("Create").performClick()
        waitUntil { names() == listOf("Alpha") }
        // A newly created fit also becomes the main window's fit.
        waitUntil { windowManager.mainWindowFitHandle?.name == "Alpha" }

        contextMenu("Alpha", "Rename…")
        onNode(hasSetTextAction() and hasText("Alpha")).performTextReplacement("Beta")
        onNodeWithText("Rename").performClick()
        waitUntil { names() == listOf("Beta") }

        contextMenu("Beta", "Duplicate…")
        onNodeWithText("Duplicate").performClick()
        // Accepting the dialog as it opens yields a second fit named Beta copy.
        waitUntil { names() == listOf("Beta", "Beta copy") }

        contextMenu("Beta", "Delete")
        onNodeWithText("Delete").performClick()
        waitUntil { names() == listOf("Beta copy") }
    }

    @Test
    fun searchFiltersTheList() = runComposeUiTest {
        runBlocking {
            fits.addNew(eveData.shipType("Caracal"), "Kite")
            fits.addNew(eveData.shipType("Caracal"), "Brawl")
        }
        showFitList()
        // Lower-case kit still finds Kite, while Brawl drops out of the list.
        onNode(hasSetTextAction() and hasText("Search fits")).performTextInput("kit")
        waitUntil { onAllNodesWithText("Brawl").fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Kite").assertExists()
    }

    @Test
    fun copiedFitTextIsImportedFromTheClipboardAsANewOpenFit() = runComposeUiTest {
        val kite = runBlocking { fits.addNew(eveData.shipType("Caracal"), "Kite") }
        showFitList()
        contextMenu("Kite", "Copy to Clipboard")
        assertTrue(clipboard.text!!.startsWith("[Caracal, Kite]"), clipboard.text)

        onNodeWithText("Import").performClick()
        onNodeWithText("From Clipboard").performClick()
        // The import keeps the copied name, so the list now holds two fits named Kite.
        waitUntil { names() == listOf("Kite", "Kite") }
        // The main window switches to the imported fit, not the original.
        waitUntil { windowManager.mainWindowFitHandle.let { it != null && it != kite } }
    }

    @Test
    fun exportedFitsAreReportedWithTheirCountAndFile() = runComposeUiTest {
        runBlocking { listOf("Kite", "Brawl").forEach { fits.addNew(eveData.shipType("Caracal"), it) } }
        val dir = createTempDirectory("fit-export").toFile()
        // Preset so the export writes fits.xml into this directory, which the expected message
        // names.
        IxlavikContext.settings.lastXmlExportDirectory = dir
        showFitList()
        onNodeWithText("Export").performClick()
        onNodeWithText("To XML File…").performClick()
        // The toolbar button also reads Export, so the last match is taken as the dialog's button.
        onAllNodesWithText("Export").onLast().performClick()
        // The message stays after the dialog has closed
        waitUntil { onAllNodesWithText("Export fits").fetchSemanticsNodes().isEmpty() }
        waitForIdle()
        assertEquals("Exported 2 fit(s) to ${dir.resolve("fits.xml").absolutePath}", snackbarHostState.materialState.currentSnackbarData?.message)
    }

    @Test
    fun fitWindowsOpenedFromTheListCloseWithTheirFitOrTheManager() = runComposeUiTest {
        val (kite, brawl) = runBlocking {
            listOf("Kite", "Brawl").map { fits.addNew(eveData.shipType("Caracal"), it) }
        }
        showFitList()
        contextMenu("Kite", "Open in New Window")
        contextMenu("Brawl", "Open in New Window")
        val windowFitIds = { IxlavikContext.settings.secondaryFitWindows.map { it.fitId } }
        // Secondary windows are recorded in the settings in the order they were opened.
        assertEquals(listOf(kite.fitId, brawl.fitId), windowFitIds())

        contextMenu("Kite", "Delete")
        onNodeWithText("Delete").performClick()
        // Deleting a fit closes its secondary window.
        waitUntil { windowFitIds() == listOf(brawl.fitId) }
        windowManager.closeAllSecondaryWindows()
        // closeAllSecondaryWindows has cleared the list by the time it returns, so no wait is
        // needed.
        assertEquals(emptyList(), windowFitIds())
    }
}
