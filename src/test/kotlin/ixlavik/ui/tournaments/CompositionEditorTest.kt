/*
 * Checks the composition editor on tournament data set up through TournamentTestSupport. The tests
 * cover point costs and totals, illegal ships, utility counts, keyboard activation and removal,
 * per-ship amounts in doctrines, and XML export with re-import. setUp opens the support's context
 * and tearDown closes the shared context. Compositions are built with tournament(...).add and the
 * ship and fit helpers, then shown with show. They are checked both on screen and in the
 * composition's own data.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import io.github.vinceglb.filekit.PlatformFile
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import ixlavik.IxlavikContext
import ixlavik.tournaments.doctrinesDescriptor
import ixlavik.tournaments.impl.ag.angerGames7

@OptIn(ExperimentalTestApi::class)
internal class CompositionEditorTest : TournamentTestSupport() {
    @BeforeTest
    fun setUp() = open()

    @AfterTest
    fun tearDown() = IxlavikContext.close()

    /**
     * Clicks the row first to select it, then sends the key to that same row.
     */
    private fun ComposeUiTest.press(node: String, key: Key) {
        onNodeWithText(node).performClick()
        onNodeWithText(node).performKeyInput { pressKey(key) }
    }

    @Test
    fun pointsCompositionShowsCostsTotalIllegalShipsAndUtilities() = runComposeUiTest {
        val composition = tournament(angerGames7).add(
            "Brawl",
            ship("Caracal", fit("Caracal")),
            ship("Rifter", fit("Rifter", "Stasis Webifier I")),
            ship("Avatar"),
        )
        show { CompositionEditor(composition, Modifier.fillMaxSize()) }

        // These are the point costs shown for the Caracal and the Rifter.
        onNodeWithText("11").assertExists()
        onNodeWithText("5").assertExists()
        onNodeWithText("Caracal fit").assertExists()
        onNodeWithText("3/7 ships").assertExists()
        // 16 is 11 plus 5. The illegal Avatar adds no cost but still counts toward the 3 of 7
        // ships.
        onNodeWithText("Total cost: 16/200").assertExists()
        onNodeWithText("1x Web or Grappler").assertExists()
        // The utility line names the Rifter, whose fit carries the Stasis Webifier I.
        onNodeWithText(": Rifter").assertExists()

        // The illegal ship tells why in its tooltip
        onNodeWithText("Avatar").performMouseInput { moveTo(center) }
        // The tooltip appears after a hover delay, so a longer timeout is given.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Illegal ship type")).fetchSemanticsNodes().isNotEmpty() }

        // Space makes the selected ship inactive: its cost drops out of the total
        press("Rifter", Key.Spacebar)
        waitForIdle()
        assertEquals(false, composition.ships[1]!!.active)
        // The inactive ship's cost is shown in parentheses and leaves the total, 16 − 5 = 11. The
        // ship count drops from 3 to 2.
        onNodeWithText("(5)").assertExists()
        onNodeWithText("Total cost: 11/200").assertExists()
        onNodeWithText("2/7 ships").assertExists()

        // Delete clears the slot
        press("Avatar", Key.Delete)
        waitForIdle()
        // Delete empties the Avatar's slot, which leaves two ships.
        assertEquals(2, composition.size)
        // An empty slot past the last ship stays empty
        press("Rifter", Key.DirectionDown)
        onNodeWithText("Rifter").performKeyInput { pressKey(Key.Delete) }
        waitForIdle()
        assertEquals(2, composition.size)
    }

    @Test
    fun doctrinesKeepAnAmountPerShip() = runComposeUiTest {
        val doctrines = tournament(doctrinesDescriptor)
        val composition = doctrines.add("Amounts", ship("Rifter"))
        show { CompositionEditor(composition, Modifier.fillMaxSize()) }

        onNodeWithText("Amount").assertExists()
        // Two increases from the starting amount of 1 show 3 ships, and one decrease then brings
        // it to 2.
        onNodeWithContentDescription("Increase amount").performClick()
        onNodeWithContentDescription("Increase amount").performClick()
        onNodeWithText("3 ships").assertExists()
        onNodeWithContentDescription("Decrease amount").performClick()
        waitForIdle()
        assertEquals(2, composition.ships[0]!!.amount)
        // The repository copy holds the same amount, so the change is saved and not only shown.
        assertEquals(2, doctrines.repository.compositions.first { it.id == composition.id }.ships[0]!!.amount)
    }

    @Test
    fun compositionExportedToXmlImportsTheSame() {
        val ag7 = tournament(angerGames7)
        val caracalFit = fit("Caracal", "Stasis Webifier I")
        // A null leaves the second slot empty, and the inactive Thorax checks that active flags
        // survive the round trip.
        val composition = ag7.add("Exported", ship("Caracal", caracalFit), null, ship("Thorax", active = false))
        val file = PlatformFile(createTempDirectory("xml").resolve("exported.xml").toFile())

        // messageOf captures the status message that the write reports.
        val message = messageOf { writeCompositionFile(file, it, composition, fits) }
        assertEquals("Exported Exported to ${file.file.absolutePath}", message)
        val imported = runBlocking { importCompositionFromXml(ag7, file) }

        assertEquals("Exported", imported.name)
        // Empty slots are dropped before comparing. The real ships must then match in order, type,
        // active flag and amount.
        assertEquals(
            composition.ships.filterNotNull().map { Triple(it.shipType, it.active, it.amount) },
            imported.ships.map { Triple(it!!.shipType, it.active, it.amount) },
        )
        // The imported ship links to a fit that the import stored. That fit's mid-slot modules
        // must match the exported fit's.
        val importedFit = fits.handleById(imported.ships[0]!!.fitId!!)!!.requireStoredFit()
        assertEquals("Caracal fit", importedFit.name)
        assertEquals(caracalFit.requireStoredFit().medSlotRack.mapNotNull { it?.itemId }, importedFit.medSlotRack.mapNotNull { it?.itemId })
    }
}
