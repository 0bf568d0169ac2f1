package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.WindowExceptionHandler
import eve.data.EveData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.io.files.Path
import org.jetbrains.skiko.Library
import ixlavik.utils.ProvideAdditionalWindowExceptionHandler

/**
 * The start-up state of the program: the main window shows the loading messages, the warm-up, the
 * program itself or the failure, as [status] says.
 */
class AppState(initial: Status) {
    /**
     * Compose state, so the main window recomposes on each step. Only this class sets it.
     */
    var status: Status by mutableStateOf(initial)
        private set

    /**
     * Completed by warmupFinished. If that runs before initializeApp reaches the wait, the wait
     * returns at once, and later calls have no effect.
     */
    private val warmup = CompletableDeferred<Unit>()

    /**
     * Loads everything the program needs, reporting each step in [status], then waits for the UI
     * to warm up ([warmupFinished]); any failure ends in [Status.Failed] with its message.
     */
    suspend fun initializeApp(
        eveDataDeferred: Deferred<EveData>,
        fitsFile: Path = Path(IxlavikPaths.USER_FILES_DIR, "fits.dat"),
        tournamentsDirectory: Path = Path(IxlavikPaths.USER_FILES_DIR, "tournaments"),
        isRunningTest: Boolean = false,
    ) {
        try {
            val eveData = eveDataDeferred.await()
            IxlavikContext.initialize(
                fitsFile = fitsFile,
                tournamentsDirectory = tournamentsDirectory,
                eveData = eveData,
                isRunningTest = isRunningTest,
                onProgress = { status = Status.Initializing(it) },
            )
            status = Status.WarmingUp
            warmup.await()
            status = Status.Initialized
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e.printStackTrace()
            // Falls back to toString, which names the exception class, when there is no message.
            status = Status.Failed(e.message ?: e.toString())
        }
    }

    /**
     * Called once the UI has been warmed up; lets [initializeApp] finish.
     */
    fun warmupFinished() {
        warmup.complete(Unit)
    }

    /**
     * Initializing carries each progress message. Failed and Initialized are final, since
     * initializeApp sets nothing after them.
     */
    sealed interface Status {
        class Initializing(val message: String) : Status
        data object WarmingUp : Status
        data object Initialized : Status
        class Failed(val message: String) : Status
    }
}

/**
 * Loads the native rendering library; Compose cannot draw before it is loaded.
 */
fun loadSkiko() {
    Library.load()
}

/**
 * Notes that the main window's UI has thrown, so that closing the window (which the default
 * handler does next) quits at once instead of asking for confirmation.
 */
class MainWindowExceptionHandler {
    var exceptionThrown: Boolean by mutableStateOf(false)
        private set

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun ProvideMainWindowExceptionHandlerFactory(content: @Composable () -> Unit) {
        // Remembered so that recomposition keeps one handler rather than providing a new one each
        // time.
        val handler = remember {
            WindowExceptionHandler { throwable ->
                exceptionThrown = true
                throwable.printStackTrace()
            }
        }
        ProvideAdditionalWindowExceptionHandler(handler, content)
    }
}
