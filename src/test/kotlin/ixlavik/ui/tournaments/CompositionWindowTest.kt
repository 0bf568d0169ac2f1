/*
 * Tests the tournament window's composition actions that reach outside it: the clipboard, the
 * export templates pane, pasting new compositions and damage graph windows. It also tests toggling
 * the current tournament rules. The angerGames7 window is composed beside an optional second pane,
 * with a TestClipboard and a window manager supplied as composition locals. action opens the
 * Composition Actions menu and picks an item. copiedText waits for clipboard text and then clears
 * it, so the next copy can be awaited the same way.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.WindowState
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.tournaments.impl.ag.angerGames7
import ixlavik.tournaments.impl.at.allianceTournamentXXII
import ixlavik.tournaments.isShipLegal
import ixlavik.ui.fiteditor.TestClipboard
import ixlavik.ui.settings.CompositionExportTemplatesPane

/** The tournament window's content, with the composition actions that reach the clipboard and other windows. */
@OptIn(ExperimentalTestApi::class)
internal class CompositionWindowTest : TournamentTestSupport() {
    private val clipboard = TestClipboard()
    /**
     * Lazy, so it is built only when a test composes the window. The unconfined dispatcher starts
     * its coroutines right away on the calling thread.
     */
    private val windowManager by lazy { IxlavikWindowManager(WindowState(), CoroutineScope(Dispatchers.Unconfined)) }

    @BeforeTest
    fun setUp() = open()

    @AfterTest
    fun tearDown() = IxlavikContext.close()

    /**
     * The window and the extra pane share the width equally, so both are on screen at once.
     */
    private fun ComposeUiTest.showWindow(beside: @Composable () -> Unit = {}) = show {
        CompositionLocalProvider(LocalClipboard provides clipboard, LocalIxlavikWindowManager provides windowManager) {
            Row(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f)) { TournamentWindowContent(angerGames7) }
                Box(Modifier.weight(1f)) { beside() }
            }
        }
    }

    private fun ComposeUiTest.action(name: String) {
        onNodeWithContentDescription("Composition Actions").performClick()
        onNodeWithText(name).performClick()
        waitForIdle()
    }

    private fun ComposeUiTest.copiedText(): String {
        waitUntil { clipboard.text != null }
        // Resetting to null makes the next waitUntil block until a new copy arrives.
        return clipboard.text!!.also { clipboard.text = null }
    }

    @Test
    fun useTournamentRulesTogglesTheCurrentTournamentOnAndOff() {
        val tournaments = IxlavikContext.tournaments
        // The stored active tournament is angerGames7, yet the toggle turns on
        // allianceTournamentXXII. This shows the toggle does not use this setting.
        IxlavikContext.settings.activeTournamentId = angerGames7.id
        tournaments.toggleUseCurrentTournamentRules()
        assertEquals(allianceTournamentXXII, tournaments.activeTournamentDescriptor)
        // Under those rules, the Avatar is not a legal ship.
        assertFalse(tournaments.activeRules.isShipLegal(eveData.shipType("Avatar")))
        // A second toggle turns the rules off again.
        tournaments.toggleUseCurrentTournamentRules()
        assertNull(tournaments.activeTournamentDescriptor)
        assertNull(tournaments.activeRules)
    }

    @Test
    fun copyWithTemplatesFollowsTheTemplatesPane() = runComposeUiTest {
        val rifterFit = fit("Rifter")
        // Two Rifters share the same fit and the Caracal has none, which shows how the template
        // output groups ships.
        tournament(angerGames7).add("Brawl", ship("Rifter", rifterFit), ship("Caracal"), ship("Rifter", rifterFit))
        showWindow { CompositionExportTemplatesPane() }
        // Variables between dollar signs are filled in once for the composition and once for each
        // ship line.
        onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("# \$compName\$\n")
        onNode(hasSetTextAction() and hasText("Each ship")).performTextReplacement("\$shipCount\$x \$shipName\$: \$fitName\$\n")
        onNodeWithText("Brawl").performClick()

        action("Copy Composition with Options…")
        onNodeWithText("Use Templates").performClick()
        onNodeWithText("Copy to Clipboard").performClick()
        // The two Rifters merge into one 2x line. The Caracal has no fit, so it shows Unspecified.
        assertEquals("# Brawl\n2x Rifter: Rifter fit\n1x Caracal: Unspecified\n", copiedText())

        // Use Templates is not ticked again below, so the dialog must keep that choice while the
        // new template applies.
        onNode(hasSetTextAction() and hasText("Each ship")).performTextReplacement("- \$shipName\$\n")
        action("Copy Composition with Options…")
        onNodeWithText("Copy to Clipboard").performClick()
        // The ships are still grouped, so the two Rifters give a single line.
        assertEquals("# Brawl\n- Rifter\n- Caracal\n", copiedText())
    }

    @Test
    fun pastedTextAddsAComposition() = runComposeUiTest {
        val ag7 = tournament(angerGames7)
        // The empty slot and the inactive Thorax test what the copied text keeps.
        ag7.add("Brawl", ship("Caracal"), null, ship("Thorax", active = false))
        showWindow()
        fun paste() {
            onNodeWithContentDescription("Add Composition").performClick()
            onNodeWithText("Paste from Clipboard").performClick()
            waitForIdle()
        }
        // Returns the last composition's name and its ship type names, with null for an empty
        // slot.
        fun lastShips() = ag7.compositions.last().let { c -> c.name to c.ships.map { it?.shipType?.name } }

        // The app's own text, as "Copy Composition" writes it (inactive ships left out)
        onNodeWithText("Brawl").performClick()
        action("Copy Composition")
        // copiedText cleared the clipboard, so the copied text is put back for the paste below.
        clipboard.text = copiedText()
        // The total counts only the active ships
        val (caracalCost, total) = listOf("Caracal", "1 ships").map { start -> clipboard.text!!.lines().single { it.startsWith(start) }.substringAfterLast(' ') }
        assertEquals(caracalCost, total)
        paste()
        waitUntil { ag7.compositions.size == 2 }
        // Only the Caracal comes back, because the inactive Thorax was not in the text.
        assertEquals("Brawl" to listOf("Caracal", null), lastShips())

        // A plain list of ships; lines that name no ship are skipped
        clipboard.text = "Thorax\nRifter 5\nnot a ship"
        paste()
        waitUntil { ag7.compositions.size == 3 }
        // Text that is not in the app's format gets a default name. Rifter 5 still yields a
        // Rifter, and the last line is dropped.
        assertEquals("Pasted Composition" to listOf("Thorax", "Rifter"), lastShips())
    }

    @Test
    fun damageGraphOpensOneWindowPerComposition() = runComposeUiTest {
        val composition = tournament(angerGames7).add("Brawl", ship("Rifter", fit("Rifter")))
        showWindow()
        onNodeWithText("Brawl").performClick()
        action("Composition Damage Graph")
        // Running the action a second time for the same composition must not open another window.
        action("Composition Damage Graph")
        // Exactly one window state exists, and it belongs to this composition.
        assertEquals(listOf(composition), windowManager.compositionDamageGraphWindowStates.map { it.composition })
    }
}
