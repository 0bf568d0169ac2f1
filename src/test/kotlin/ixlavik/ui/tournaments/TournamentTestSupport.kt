/*
 * Sets up the tournament window's tests: each test calls open() for a fresh context, then builds
 * stored fits, composition ships and tournaments through the helpers. It also wraps Compose
 * content in the providers the window needs and captures snackbar messages. The helpers block with
 * runBlocking, so tests can call them from plain code. The fits getter reads IxlavikContext.fits
 * on every access, so it always refers to the context that the last open() set up.
 */
package ixlavik.ui.tournaments

import ixlavik.initializeTestContext
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import compose.utils.TooltipHost
import compose.widgets.ProvideLocalSnackbarHostState
import compose.widgets.SnackbarHostState
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.tournaments.Composition
import ixlavik.tournaments.StoredComposition
import ixlavik.tournaments.StoredComposition.StoredCompositionShip
import ixlavik.tournaments.Tournament
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.TournamentTestData
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.ProvideBaseColors
import ixlavik.ui.widgets.ProvideStandardDialogs

/**
 * The context the tournament window's tests run in: fits and tournaments in a temporary folder,
 * on the bundled game data with a titan added (which no tournament allows).
 */
internal open class TournamentTestSupport {
    protected val eveData = TournamentTestData.eveData
    protected val fits get() = IxlavikContext.fits

    /**
     * Call this before any other helper: each call points the shared context at a new, empty
     * temporary directory, so tests do not see one another's fits or tournaments.
     */
    protected fun open() = runBlocking {
        val dir = createTempDirectory("tournaments")
        initializeTestContext(dir, eveData)
    }

    protected fun tournament(descriptor: TournamentDescriptor): Tournament =
        runBlocking { IxlavikContext.tournaments.loadTournament(descriptor) }

    /** A stored fit of the ship with the given modules. */
    protected fun fit(shipName: String, vararg moduleNames: String): FitHandle = runBlocking {
        // The new fit is named after its ship, for example "Rifter fit".
        val handle = fits.addNew(eveData.shipType(shipName), "$shipName fit")
        val fit = fits.engineFitOf(handle)
        fits.modifyAndSave {
            for (moduleType in moduleNames.map(eveData::moduleType))
                // Modules are fitted in the order given, each into the first empty slot of its
                // rack at that moment, so two modules of one slot type fill the first two free
                // slots.
                fit.fitModule(moduleType, fit.modules.slotsInRack(moduleType.slotType).indexOfFirst { it == null })
        }
        handle
    }

    protected fun ship(shipName: String, fit: FitHandle? = null, active: Boolean = true, amount: Int? = null) =
        StoredCompositionShip(eveData.shipType(shipName).itemId, amount, fit?.fitId, active)

    /**
     * Null ships are kept in the list as they are; the note is always empty.
     */
    protected fun Tournament.add(name: String, vararg ships: StoredCompositionShip?): Composition =
        addComposition(StoredComposition(name = name, ships = ships.toList(), note = ""))

    @OptIn(ExperimentalTestApi::class)
    protected fun ComposeUiTest.show(content: @Composable () -> Unit) = setContent {
        IxlavikTheme.ProvideBaseColors(isDarkScheme = false) {
            TooltipHost {
                ProvideStandardDialogs {
                    ProvideLocalSnackbarHostState(content)
                }
            }
        }
    }

    /** Runs [block] until it shows a snackbar, and returns the message. */
    protected fun messageOf(block: suspend (SnackbarHostState) -> Unit): String = runBlocking {
        val snackbarHostState = SnackbarHostState()
        // The block runs concurrently, so the loop below can poll the state while showSnackbar is
        // still suspended.
        val job = launch { block(snackbarHostState) }
        while (snackbarHostState.materialState.currentSnackbarData == null) delay(10)
        // Cancelling the job ends the block, which is otherwise still waiting for the snackbar to
        // be dismissed; runBlocking would not return until it finished.
        snackbarHostState.materialState.currentSnackbarData!!.message.also { job.cancel() }
    }
}
