/*
 * Checks that two settings panes write through to the shared context: the fit export options pane
 * and the tournaments pane. Each test gets a new context on a temp directory and reuses the EVE
 * data that SettingsPanesTest loads once. The cargo test first stores a fit with cargo and copies
 * it with the default options to show the cargo is included. It then unticks Cargo in the pane and
 * copies again.
 */
package ixlavik.ui.settings

import ixlavik.initializeTestContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ixlavik.IxlavikContext
import ixlavik.tournaments.impl.ag.angerGames7
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.ProvideBaseColors
import ixlavik.ui.copyFitToClipboard
import ixlavik.ui.fiteditor.TestClipboard
import ixlavik.ui.getDefaultFitExportOptions

@OptIn(ExperimentalTestApi::class)
class ExportAndTournamentsPanesTest {
    /**
     * Reading this initializes SettingsPanesTest's companion, so its init block also runs and sets
     * the temporary user.home.
     */
    private val eveData = SettingsPanesTest.eveData

    @BeforeTest
    fun setUp() = runBlocking {
        val dir = Files.createTempDirectory("panes-test")
        initializeTestContext(dir, eveData)
    }

    @AfterTest
    fun tearDown() = IxlavikContext.close()

    @Test
    fun untickedCargoIsLeftOutOfACopiedFit() = runComposeUiTest {
        val fits = IxlavikContext.fits
        val handle = runBlocking {
            fits.addNew(eveData.shipType("Rifter"), "Cargo fit").also {
                val fit = fits.engineFitOf(it)
                // The fit's engine form is fetched first. The modifyAndSave block then adds ten
                // Cap Booster 100 to that fit's cargo.
                fits.modifyAndSave { addCargoItem(fit, eveData.chargeType("Cap Booster 100"), 10) }
            }
        }
        val clipboard = TestClipboard()
        // Reads the export options again on every call, so a copy made after the pane changes
        // reflects the new setting. The !! requires that the copy put text on the clipboard.
        fun copied() = copyFitToClipboard(clipboard, handle, getDefaultFitExportOptions()).let { clipboard.text!! }
        assertTrue("Cap Booster 100" in copied())

        setContent { IxlavikTheme.ProvideBaseColors(isDarkScheme = false) { FitExportOptionsPane() } }
        onNodeWithText("Cargo").performClick()
        // Waiting for idle lets the click's effect on the settings finish before they are read.
        waitForIdle()
        assertFalse(IxlavikContext.settings.regularFitExportOptions.eftExportOptions.cargo)
        assertFalse("Cap Booster 100" in copied())
        // The header with the ship type and fit name is still exported; only the cargo is dropped.
        assertTrue("[Rifter, Cargo fit]" in copied())
    }

    @Test
    fun tournamentsPaneSetsTheActiveTournament() = runComposeUiTest {
        val tournaments = IxlavikContext.tournaments
        setContent { IxlavikTheme.ProvideBaseColors(isDarkScheme = false) { TournamentsPane() } }
        onNodeWithText(angerGames7.name).performClick()
        waitForIdle()
        // Clicking a tournament's name makes it the active descriptor and loads its rules.
        assertEquals(angerGames7, tournaments.activeTournamentDescriptor)
        assertNotNull(tournaments.activeRules)
        onNodeWithText("None").performClick()
        waitForIdle()
        assertNull(tournaments.activeTournamentDescriptor)
    }
}
