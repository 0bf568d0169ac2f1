/*
 * Drives the market tree window through search, group navigation, per-kind columns, sorting by
 * name, copying and the item info pages. Each test starts from a newly initialized shared context
 * on temp files with test settings. A TestClipboard is provided as the composition's clipboard so
 * that copied text can be read back. openGroup composes the window, types a search, waits for the
 * top-level Ships group to disappear and then clicks down the given group path. search can be
 * called again later to change the filter.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import compose.utils.OperatingSystem
import compose.utils.hostOs
import ixlavik.IxlavikContext
import ixlavik.loadEveData
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.ProvideBaseColors
import ixlavik.ui.fiteditor.TestClipboard
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path

@OptIn(ExperimentalTestApi::class)
class MarketTreeTest {
    private val clipboard = TestClipboard()

    @BeforeTest
    fun setUp() = runBlocking {
        val dir = createTempDirectory("market-tree")
        IxlavikContext.close()
        IxlavikContext.useTestSettings()
        IxlavikContext.initialize(Path(dir.resolve("fits.dat").toString()), Path(dir.resolve("t").toString()), loadEveData(), isRunningTest = true) {}
    }

    @AfterTest
    fun close() = IxlavikContext.close()

    /**
     * True when at least one node shows exactly this text. Unlike an assertion, it never throws,
     * so it works inside waitUntil and in negated checks.
     */
    private fun ComposeUiTest.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns the vertical position, in root coordinates, of the one node with this text. A
     * smaller value means higher on screen. It fails when the text matches no node or several
     * nodes.
     */
    private fun ComposeUiTest.top(text: String) = onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /** Shows the market window's content, searches [search] and opens the groups of [path]. */
    private fun ComposeUiTest.openGroup(search: String, vararg path: String) {
        setContent {
            IxlavikTheme.ProvideBaseColors(isDarkScheme = false) {
                CompositionLocalProvider(LocalClipboard provides clipboard) { MarketTreeWindowContent(Modifier.fillMaxSize()) }
            }
        }
        this.search(search)
        // Ships vanishing shows that the filter has applied. Without this wait, the clicks below
        // could land on the unfiltered tree.
        waitUntil { !shown("Ships") }
        // Each click opens the next level, so path must run from the top group down to the wanted
        // group.
        for (group in path) onNodeWithText(group).performClick()
    }

    /**
     * The search field is the editable node labelled Item name. Replacement overwrites any earlier
     * search instead of appending to it.
     */
    private fun ComposeUiTest.search(text: String) = onNode(hasSetTextAction() and hasText("Item name")).performTextReplacement(text)

    @Test
    fun searchFiltersTheTreeAndALeafGroupListsItsItemsWithItsKindsColumns() = runComposeUiTest {
        openGroup("Damage Control", "Ship Equipment", "Hull & Armor")
        // Only the matching group is left under Hull & Armor
        assertTrue(!shown("Armor Repairers") && !shown("Shield"))
        // Opening the leaf group lists its items under the module columns Slot, Power and CPU.
        onNodeWithText("Damage Controls").performClick()
        for (text in listOf("Slot", "Power", "CPU", "Damage Control I", "Damage Control II")) onNodeWithText(text).assertExists()

        // A search with no match leaves no group
        search("zzqx")
        // This waits instead of asserting because the tree updates some time after the text
        // changes.
        waitUntil { !shown("Ship Equipment") }
    }

    @Test
    fun rigsGetTheirOwnColumnsAndAreSortedByName() = runComposeUiTest {
        // Rigs are modules too; they get the rig columns and order, not the module ones
        openGroup("Core Defense Field", "Ship Equipment", "Ship Modifications")
        onNodeWithText("Calibration").assertExists()
        assertTrue(!shown("Slot"))
        // Large is above Medium and Medium is above Small, which is alphabetical order.
        assertTrue(top("Large Core Defense Field Extender I") < top("Medium Core Defense Field Extender I"))
        assertTrue(top("Medium Core Defense Field Extender I") < top("Small Core Defense Field Extender I"))
    }

    @Test
    fun selectedItemShowsItsInfoPagesAndItsNameCanBeCopied() = runComposeUiTest {
        openGroup("Damage Control", "Ship Equipment", "Hull & Armor", "Damage Controls")
        onNodeWithText("No item selected").assertExists()
        onNodeWithText("Damage Control II").performClick()
        // The copy shortcut puts the selected item's name on the clipboard
        val command = if (hostOs == OperatingSystem.MacOS) Key.MetaLeft else Key.CtrlLeft
        // Once the item is selected, its name can appear more than once, so the key input goes to
        // the first match.
        onAllNodesWithText("Damage Control II").onFirst().performKeyInput { withKeyDown(command) { pressKey(Key.C) } }
        waitUntil { shown("Copied \"Damage Control II\" to clipboard") }
        assertEquals("Damage Control II", clipboard.text)

        // Matches only nodes inside the pane tagged item-info, so the list row with the same text
        // does not satisfy the checks below.
        val info = hasAnyAncestor(hasTestTag("item-info"))
        onNode(hasText("Damage Control II") and info).assertExists()
        onNode(hasText("Damage Controls") and info).assertExists()
        onNodeWithText("Attributes").performClick()
        // These are attribute names and formatted values of Damage Control II as the Attributes
        // page shows them.
        for (text in listOf("CPU Usage", "30 tf", "Activation Time / Duration", "10000 ms")) onNode(hasText(text) and info).assertExists()
        onNodeWithText("Skill Requirements").performClick()
        onNodeWithText("Hull Upgrades level 4").assertExists()
    }
}
