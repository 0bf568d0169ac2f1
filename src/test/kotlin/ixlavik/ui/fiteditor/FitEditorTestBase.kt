/*
 * Gives every fit editor test a fresh app context, a fit to edit and a composed FitEditor wired to
 * a test clipboard and snackbar, plus helpers that act on rows by test tag. editor composes the
 * editor and then runs the test's block in the same Compose test. keys and typeInto first click
 * the row so key input goes to it, and they wait for idle so the fit can be read right after. The
 * EVE data is loaded once and shared, while the context is opened before each test and closed
 * after it.
 */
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
import ixlavik.initializeTestContext
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.ProvideBaseColors
import ixlavik.ui.widgets.ProvideStandardDialogs
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalComposeUiApi::class)
/** A clipboard of the test's own, as the system one is out of reach on a headless machine. */
class TestClipboard : Clipboard {
    /**
     * The clipboard content as plain text; null stands for an empty clipboard.
     */
    var text: String? = null
    /**
     * Wraps the text in an AWT StringSelection so the editor reads it like a desktop clip entry.
     */
    override suspend fun getClipEntry(): ClipEntry? = text?.let { ClipEntry(StringSelection(it)) }
    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        // Reads the string flavor of the copied entry back into text; a null entry clears it.
        text = (clipEntry?.nativeClipEntry as? Transferable)?.getTransferData(DataFlavor.stringFlavor) as? String
    }
    /**
     * Any use of the native clipboard fails the test at once.
     */
    override val nativeClipboard get() = error("No native clipboard")
}

/** Edits fits in a [FitEditor] as a person would: clicks, keys and typed names. */
@OptIn(ExperimentalTestApi::class)
abstract class FitEditorTestBase {
    companion object {
        /**
         * Loaded lazily on first use and shared by every test of the class and its subclasses, so
         * each new context reuses the same data.
         */
        private val bundledEveData by lazy { eve.data.EveData.loadBundled() }
    }

    /** Each test has a context of its own, as other test classes close theirs. */
    @BeforeTest
    fun openContext() = runBlocking { initializeTestContext(Files.createTempDirectory("fit-editor-test"), bundledEveData) }

    @AfterTest
    fun closeContext() = IxlavikContext.close()

    /**
     * Shortcuts are sent with Meta on macOS and Ctrl elsewhere, following the host the tests run
     * on.
     */
    protected val command = if (hostOs == OperatingSystem.MacOS) Key.MetaLeft else Key.CtrlLeft
    protected val clipboard = TestClipboard()
    protected val snackbar = SnackbarHostState()

    /**
     * Adds a new fit to the context's store and returns the engine fit that the editor and the
     * assertions work on.
     */
    protected fun newFit(shipName: String = "Caracal"): Fit = runBlocking {
        val fits = IxlavikContext.fits
        fits.engineFitOf(fits.addNew(IxlavikContext.eveData.shipType(shipName), "Test $shipName"))
    }

    /**
     * Composes the editor inside the theme and the locals it reads, then runs block; the Compose
     * test ends when block returns.
     */
    protected fun editor(fit: Fit, block: ComposeUiTest.() -> Unit) = runComposeUiTest {
        setContent {
            IxlavikTheme.ProvideBaseColors(isDarkScheme = false) {
                // The fit opener is an object that overrides nothing.
                CompositionLocalProvider(LocalClipboard provides clipboard, LocalSnackbarHostState provides snackbar, ixlavik.ui.LocalFitOpener provides object : ixlavik.ui.FitOpener {}) {
                    ProvideStandardDialogs { FitEditor(fit) }
                }
            }
        }
        block()
    }

    protected fun ComposeUiTest.keys(tag: String, keys: List<Key>, withCommand: Boolean = false) {
        mainClock.advanceTimeBy(1000) // so that two clicks on a row are not a double click
        // Scrolls the row into view and clicks it, selecting it so the key input below goes to
        // this row.
        onNodeWithTag(tag).performScrollTo().performClick()
        onNodeWithTag(tag).performKeyInput {
            for (key in keys) {
                // Each key is pressed on its own; with withCommand the command key is held down
                // around every key.
                if (withCommand) withKeyDown(command) { pressKey(key) } else pressKey(key)
            }
        }
        waitForIdle()
    }

    /** Starts editing the row [tag], types [text] and chooses the first suggestion. */
    protected fun ComposeUiTest.typeInto(tag: String, text: String) {
        keys(tag, listOf(Key.Enter))
        onNode(hasSetTextAction()).performTextInput(text)
        waitUntil { onNodeWithText(text, substring = true).let { true } }
        // Advances the test clock by 500 ms before Enter picks the first suggestion.
        mainClock.advanceTimeBy(500)
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        waitForIdle()
    }

    /**
     * Message of the snackbar on screen, or null when none is shown.
     */
    protected val snackbarMessage get() = snackbar.materialState.currentSnackbarData?.message
}
