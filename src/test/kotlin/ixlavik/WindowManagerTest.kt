/*
 * Tests IxlavikWindowManager against a context opened fresh for each test in a temporary
 * directory. Each newManager call stands for a new start of the program: window states saved by
 * one manager must be read back by the next. The tests also check that showing an already-open
 * settings window reuses its state, and that window content is drawn at a density scaled by the UI
 * scale setting.
 */
package ixlavik

import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.WindowState
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.settings.SettingsPane
import ixlavik.ui.settings.SettingsWindowState
import ixlavik.ui.tournaments.TournamentWindowState
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path

class WindowManagerTest {
    @BeforeTest
    fun open() = runBlocking {
        val dir = createTempDirectory("windows")
        IxlavikContext.useTestSettings()
        IxlavikContext.initialize(
            fitsFile = Path(dir.resolve("fits.dat").toString()),
            tournamentsDirectory = Path(dir.resolve("tournaments").toString()),
            eveData = loadEveData(),
            isRunningTest = true,
            onProgress = {},
        )
    }

    @AfterTest
    fun close() = IxlavikContext.close()

    /**
     * With the Unconfined dispatcher, work launched in this scope starts at once in the calling
     * thread.
     */
    private fun newManager() = IxlavikWindowManager(WindowState(), CoroutineScope(Dispatchers.Unconfined))

    @Test
    fun openWindowsAreReopenedByTheNextStartUntilClosed() {
        val tournament = tournamentDescriptorById.values.first()
        newManager().run {
            showMarketTreeWindow()
            showDoctrinesWindow()
            showTournamentWindow(tournament)
        }
        // A second manager over the same context sees all three windows as open, with the
        // tournament window holding the tournament chosen above.
        newManager().run {
            assertIs<SimpleSavedWindowState.Open>(marketTreeWindowState)
            assertIs<SimpleSavedWindowState.Open>(doctrinesWindowState)
            assertEquals(tournament, (tournamentWindowState as TournamentWindowState.Open).tournamentDescriptor)
            closeAllSecondaryWindows()
        }
        // After closeAllSecondaryWindows, a third manager finds all three windows closed.
        newManager().run {
            assertEquals(SimpleSavedWindowState.Closed, marketTreeWindowState)
            assertEquals(SimpleSavedWindowState.Closed, doctrinesWindowState)
            assertEquals(TournamentWindowState.Closed, tournamentWindowState)
        }
    }

    @Test
    fun showingTheOpenSettingsWindowSwitchesItsPane() {
        val manager = newManager()
        manager.showSettingsWindow()
        val open = manager.settingsWindowState as SettingsWindowState.Open
        // With no pane given, the settings window opens on the first pane.
        assertEquals(SettingsPane.entries.first(), open.pane)
        manager.showSettingsWindow(SettingsPane.Appearance)
        // Showing it again with a pane keeps the same Open object and changes its pane in place,
        // rather than replacing the state.
        assertSame(open, manager.settingsWindowState)
        assertEquals(SettingsPane.Appearance, open.pane)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun windowContentIsScaledByTheUiScaleSetting() = runComposeUiTest {
        IxlavikContext.settings.uiScaleFactorPct = 150
        var platformDensity = 0f
        var scaledDensity = 0f
        setContent {
            platformDensity = LocalDensity.current.density
            // Outside ProvideWindowCompositionLocals the density is the platform's; inside, it is
            // scaled by the setting. For example, a platform density of 1.0 becomes 1.5 at 150
            // percent.
            ProvideWindowCompositionLocals { scaledDensity = LocalDensity.current.density }
        }
        assertEquals(platformDensity * 1.5f, scaledDensity)
    }
}
