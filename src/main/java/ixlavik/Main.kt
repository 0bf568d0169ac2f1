/*
 * Starts the desktop app and drives it from a loading screen to the full UI. main runs in this
 * order: it checks for a single instance, creates the user directories and copies stdout/stderr
 * into a log file. It then loads Skiko and EVE data on IO threads while settings load, and hands
 * the pending EVE data to AppState once the Compose application starts. The main window shows a
 * splash screen for each AppState status and warms the UI offscreen during WarmingUp. After
 * Initialized, secondary windows open and background loops start (SSO token refresh, release
 * check, price updates); composition exceptions go to crash log files.
 */
package ixlavik

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposeUiFlags
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.useLegacyRenderNodeLayers
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.application
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import compose.utils.LocalWindowState
import compose.utils.TooltipHost
import compose.utils.WindowState
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SnackbarHostState
import io.github.vinceglb.filekit.FileKit
import java.awt.EventQueue
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ixlavik.esi.refreshEveSsoTokens
import ixlavik.fitting.items.Module
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.AboutDialog
import ixlavik.ui.FitOpener
import ixlavik.ui.LocalFitOpener
import ixlavik.ui.MainWindowContent
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.market.MiniMarketTree
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.ProvideStandardDialogs
import ixlavik.ui.widgets.StandardDialogs
import ixlavik.utils.AfterDelay
import ixlavik.utils.ProvideAdditionalWindowExceptionHandler
import ixlavik.utils.TeeOutputStream
import ixlavik.utils.currentTimeMillis

/**
 * Shared by the remembered window state and the window itself, so restored settings and the live
 * window get the same floor.
 */
private val MainWindowMinimumSize = DpSize(1300.dp, 600.dp)

/**
 * Centers the content on the theme background over the whole window; the loading and failure
 * screens both use it.
 */
@Composable
private fun SplashScreenLayout(content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(IxlavikTheme.colors.base().background),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
private fun AppLoading(message: String) {
    SplashScreenLayout {
        Text(
            message,
            style = IxlavikTheme.textStyles.hugeTitle,
        )
    }
}

@Composable
private fun AppLoadingFailed(message: String) {
    SplashScreenLayout {
        Column(
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxlarge),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                message,
                style = IxlavikTheme.textStyles.hugeTitle,
                textAlign = TextAlign.Center,
            )

            // Exits the process directly with status 1, without the quit confirmation and without
            // calling IxlavikContext.close().
            IxlavikTheme.RaisedButtonWithText(
                "Close",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                onClick = {
                    exitProcess(1)
                },
            )
        }
    }
}

/**
 * Picks a screen for each AppState status. WarmingUp only shows a message, because the real warmup
 * runs offscreen in MainWindow. The Initialized branch calls the zero-argument MainWindowContent
 * imported from ixlavik.ui, not this overload.
 */
@Composable
private fun MainWindowContent(
    state: AppState,
) {
    when (val status = state.status) {
        is AppState.Status.Initializing -> AppLoading(status.message)
        is AppState.Status.WarmingUp -> AppLoading("Warming up")
        is AppState.Status.Initialized -> MainWindowContent()
        is AppState.Status.Failed -> AppLoadingFailed(status.message)
    }
}

@ExperimentalComposeUiApi
@Composable
private fun ProvideCompositionExceptionsLogger(content: @Composable () -> Unit) {
    // Remembered, so recompositions keep the same handler. Each exception writes a new file whose
    // name holds a timestamp down to the second. Two exceptions in the same second write to the
    // same name, and writeText replaces the earlier contents.
    val handler = remember {
        WindowExceptionHandler { throwable ->
            val timestamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date())
            val file = File(IxlavikPaths.LOGS_DIR, "crashlog_$timestamp.txt")
            file.writeText(throwable.stackTraceToString())
        }
    }
    ProvideAdditionalWindowExceptionHandler(handler, content)
}

/**
 * runBlocking lets main launch IO coroutines and wait on them before the UI starts.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun main() = runBlocking {
    // runCatching swallows any failure of the single-instance check, so startup then goes on as if
    // this were the first instance.
    runCatching {
        if (!SingleAppInstanceManager.ensureFirstAppInstance("Ixlavik")) {
            println("Application is already running; shutting down this one")
            exitProcess(0)
        }
    }

    // Must run before configureStdStreams, which opens a file inside IxlavikPaths.LOGS_DIR.
    IxlavikPaths.createUserDirs()
    configureStdStreams()

    FileKit.init(appId = "Ixlavik")

    // Skiko and EVE data load at the same time on IO threads while settings load on this thread.
    val skikoLoading = launch(Dispatchers.IO) {
        loadSkiko()
    }
    // Not awaited here. The Deferred goes to AppState.initializeApp, so the window can show a
    // loading screen while the data finishes.
    val eveDataDeferred = async(Dispatchers.IO) {
        loadEveData()
    }

    val (_, settingsDuration) = measureTimedValue {
        IxlavikContext.loadSettings()
    }
    println("Loading settings took ${settingsDuration.toString(unit = DurationUnit.MILLISECONDS, decimals = 0)}")

    // Skiko must have finished loading before the Compose flag is set and the application starts
    // rendering.
    skikoLoading.join()
    ComposeUiFlags.useLegacyRenderNodeLayers = true
    FileKit.init(appId = "Ixlavik")

    application {
        ProvideCompositionExceptionsLogger {
            // Remembered, so the status survives recomposition. LaunchedEffect(Unit) starts
            // initialization once for the composition's lifetime.
            val appState = remember { AppState(AppState.Status.Initializing("Initializing")) }
            LaunchedEffect(Unit) {
                appState.initializeApp(eveDataDeferred)
            }
            IxlavikWindows(appState)
            LaunchOnStartupIoProcesses(appState)
        }
    }
}

/**
 * Swaps System.out and System.err for tee streams that write to the original console stream and
 * also to one log.txt. Both share logFileStream, so their output interleaves in a single file.
 * FileOutputStream is opened without append, so each start truncates the log.
 */
private fun configureStdStreams() {
    val logFile = File(IxlavikPaths.LOGS_DIR, "log.txt")
    val logFileStream = PrintStream(FileOutputStream(logFile))

    System.setOut(
        PrintStream(
            TeeOutputStream(System.out, logFileStream)
        )
    )
    System.setErr(
        PrintStream(
            TeeOutputStream(System.err, logFileStream)
        )
    )
}

@Composable
private fun ApplicationScope.IxlavikWindows(appState: AppState) {
    // The main window's state comes from IxlavikContext.settings.mainWindow. The position and size
    // defaults are passed as lambdas, and MainWindowMinimumSize sets the floor.
    val mainWindowState = rememberWindowStateAndUpdateSettings(
        windowSettings = IxlavikContext.settings.mainWindow,
        defaultPosition = { WindowPosition.PlatformDefault },
        defaultSize = { IxlavikTheme.sizes.mainWindowDefaultSize },
        minimumSize = MainWindowMinimumSize,
    )

    val coroutineScope = rememberCoroutineScope()
    // Remembered, so one manager lives as long as this composition, tied to its coroutine scope.
    val windowManager = remember {
        IxlavikWindowManager(mainWindowState, coroutineScope)
    }

    CompositionLocalProvider(
        LocalIxlavikWindowManager provides windowManager
    ) {
        IxlavikTheme {
            MainWindow(
                appState,
                mainWindowState,
            )
            // Secondary windows are composed only once the status is Initialized, and then 200 ms
            // later.
            if (appState.status == AppState.Status.Initialized) {
                AfterDelay(200.milliseconds) { // Open the secondary windows shortly after the main window
                    windowManager.AllSecondaryWindows()
                }
            }
        }
    }

    LaunchedEffect(windowManager) {
        // Runs when another instance signals this one. invokeLater moves the window work onto the
        // Swing event thread, whatever thread the callback arrives on.
        SingleAppInstanceManager.setBringToFrontCallback {
            SwingUtilities.invokeLater {
                windowManager.bringMainWindowToFront()
            }
        }
    }
}

@Composable
private fun ApplicationScope.MainWindow(
    appState: AppState,
    windowState: androidx.compose.ui.window.WindowState,
) {
    val activeTournamentId = IxlavikContext.settings.activeTournamentId
    // Recomputed only when the active tournament id changes. A null id or an id missing from
    // tournamentDescriptorById gives "Ixlavik"; a known one appends its name after a middle dot.
    val windowTitle = remember(activeTournamentId) {
        val descriptor = activeTournamentId?.let { tournamentDescriptorById[it] }
        if (descriptor == null) "Ixlavik" else "Ixlavik  ·  ${descriptor.name}"
    }
    // Assigned from the window content (the dialogs line inside the window block). onCloseRequest
    // reads it, so the content must have composed before a close request uses it.
    lateinit var dialogs: StandardDialogs
    // Its exceptionThrown flag decides whether closing asks for confirmation or exits at once.
    val exceptionHandler = remember { MainWindowExceptionHandler() }
    exceptionHandler.ProvideMainWindowExceptionHandlerFactory {
        IxlavikWindow(
            onCloseRequest = {
                if (exceptionHandler.exceptionThrown) {
                    // Don't try to show a dialog if something catastrophic has happened.
                    // Just kill the application.
                    exitApplication()
                } else {
                    // On confirmation, IxlavikContext is closed before the application exits.
                    dialogs.showConfirmDialog(
                        text = "Quit Ixlavik?",
                        confirmText = "Quit",
                        onConfirm = {
                            IxlavikContext.close()
                            exitApplication()
                        },
                    )
                }
            },
            windowState,
            title = windowTitle,
            minimumSize = MainWindowMinimumSize,
        ) {
            dialogs = LocalStandardDialogs.current
            MainWindowContent(appState)
            val windowManager = LocalIxlavikWindowManager.current
            // Attaches the AWT window to the manager, and attaches again if either the manager or
            // the window changes.
            LaunchedEffect(windowManager, window) {
                windowManager.attachMainWindow(window)
            }
            // Warm up the UI offscreen while the app is in the warming-up state
            @Suppress("KotlinConstantConditions")
            if (appState.status == AppState.Status.WarmingUp) {
                // The window's own density is passed on, so the offscreen warmup renders at the
                // same scale as the real UI. The effect runs once while WarmingUp lasts, and
                // appState.warmupFinished() is called only after warmup returns.
                val density = LocalDensity.current
                LaunchedEffect(Unit) {
                    IxlavikContext.warmup(density)
                    appState.warmupFinished()
                }
            }
            AboutDialog(window)
        }
    }
}

/**
 * Builds the same temporary Caracal fit three times. Each time it renders the fit editor, fit
 * stats and a market tree offscreen, then removes the fit. The duration of the whole loop is
 * logged.
 */
suspend fun IxlavikContext.warmup(density: Density) {
    check(EventQueue.isDispatchThread()) { "Warmup must be done on the main thread because ImageComposeScene can't be used concurrently with another composition" }
    val (_, duration) = measureTimedValue {
        val caracal = eveData.shipType("Caracal")
        val neut = eveData.moduleType("Small Energy Neutralizer I")
        val smallCapacitorBooster = eveData.moduleType("Small Capacitor Booster I")
        val capBoosterCharge = eveData.chargeType("Cap Booster 100")
        val damageControl = eveData.moduleType("Damage Control I")

        fits.withTemporaryFit(caracal) {
            repeat(3) {
                // Each round builds a fresh fit inside one modify call: an active neutralizer, an
                // active capacitor booster loaded with a Cap Booster 100 charge, and a Damage
                // Control.
                val fit = modify {
                    val fit = newFit(caracal)
                    val neut = fitModule(fit, neut, 0)
                    setState(neut, Module.State.ACTIVE)

                    val capBooster = fitModule(fit, smallCapacitorBooster, 0)
                    setCharge(capBooster, capBoosterCharge)
                    setState(capBooster, Module.State.ACTIVE)

                    fitModule(fit, damageControl, 0)

                    fit
                }
                // Renders one frame of 1000×1000 pixels at the given density. The resulting image
                // is not kept.
                renderComposeScene(1000, 1000, density = density) {
                    OffscreenApplicationUi {
                        FitEditor(fit)
                        FitStats(fit)
                        MiniMarketTree(
                            marketGroups = listOf(eveData.marketGroups.shipEquipment),
                            contentDescription = "Warmup",
                            onlyAllowSelectingTypeIf = { true },
                            onSelected = {},
                            {},
                        )
                    }
                }
                // Removing the fit each round means the warmup leaves none of its three fits
                // behind.
                modify {
                    remove(fit)
                }
            }
        }
    }
    println("Warmup took ${duration.toString(unit = DurationUnit.MILLISECONDS, decimals = 0)}")
}

@Composable
fun WindowScope.windowBackgroundFlashingOnCloseWorkaround() {
    val backgroundColor = IxlavikTheme.colors.base().background
    // Keyed on the background color as well, so a theme change updates the AWT background too.
    LaunchedEffect(window, backgroundColor) {
        // Match the AWT window background to the theme background, so the window doesn't flash when closing.
        window.background = java.awt.Color(backgroundColor.toArgb())
    }
}

/**
 * Supplies the composition locals the app's screens read: a window manager, window state at
 * position 0,0, a snackbar host, a fit opener, key shortcuts, standard dialogs and a tooltip host.
 * This lets those screens render outside a real window, as warmup does.
 */
@Composable
fun OffscreenApplicationUi(content: @Composable () -> Unit) {
    // An object with no overrides, so every call uses the FitOpener interface defaults.
    val fitOpener = object : FitOpener {}
    val coroutineScope = rememberCoroutineScope()
    val mainWindowState = WindowState(
        LocalWindowInfo.current,
        WindowPosition(0.dp, 0.dp),
        LocalDensity.current,
    )
    val windowManager = remember {
        IxlavikWindowManager(mainWindowState, coroutineScope)
    }
    IxlavikTheme {
        CompositionLocalProvider(
            LocalIxlavikWindowManager provides windowManager,
            LocalWindowState provides mainWindowState,
            LocalSnackbarHostState provides remember { SnackbarHostState() },
            LocalFitOpener provides fitOpener,
            LocalKeyShortcutsManager provides remember { KeyShortcutsManager() }
        ) {
            ProvideStandardDialogs {
                TooltipHost {
                    content()
                }
            }
        }
    }
}

@Composable
private fun LaunchOnStartupIoProcesses(appState: AppState) {
    LaunchedEffect(Unit) {
        // collectLatest cancels the running block when the status changes. That cancels all three
        // jobs if the status leaves Initialized, and they start again if it returns.
        snapshotFlow { appState.status }
            .collectLatest { status ->
                if (status == AppState.Status.Initialized) {
                    // coroutineScope suspends until all its children finish. For these endless
                    // loops that means until collectLatest cancels them.
                    coroutineScope {
                        launch { periodicallyRefreshEveSsoTokens() }
                        launch { checkLatestIxlavikReleases() }
                        // Gets the launch's own scope, so anything it starts there is cancelled
                        // together with this job.
                        launch(Dispatchers.IO) { IxlavikContext.keepEveItemPricesUpdated(this) }
                    }
                }
            }
    }
}

/**
 * First pass runs 30 s after Initialized, then one pass a day. Only character skill sets whose
 * tokens were last refreshed at least a day ago are refreshed. Example: refreshed at time T and
 * checked at T+23h, the set is skipped and waits for the next pass, near T+47h.
 */
private suspend fun periodicallyRefreshEveSsoTokens() {
    delay(30.seconds)
    while (true) {
        IxlavikContext.skillSets.run {
            val now = currentTimeMillis()
            for (skillSet in userHandles) {
                if (!skillSet.isCharacterSkillSet) continue
                val lastRefreshed = skillSet.ssoTokens.lastRefreshedUtcMillis
                if (now < lastRefreshed + 1.days.inWholeMilliseconds) continue
                val characterName = skillSet.ssoTokens.characterName
                println("Refreshing SSO tokens for \"$characterName\"")
                val ssoTokens = skillSet.ssoTokens
                // A failure is only logged. The skill set's tokens stay as they were, so it
                // qualifies again on the next daily pass.
                val result = refreshEveSsoTokens(ssoTokens).result
                if (result.isSuccess) {
                    println("Successfully refreshed SSO tokens for \"$characterName\"")
                    setEveSsoTokens(skillSet, result.value())
                } else {
                    println("Failed to refresh SSO tokens for \"$characterName\": ${result.failure()}")
                }
            }
        }
        delay(1.days)
    }
}

/**
 * First check runs 20 s after Initialized. A success waits a day before the next check, while a
 * failure retries after a random whole number of minutes from 10 to 30.
 */
private suspend fun checkLatestIxlavikReleases() {
    delay(20.seconds)
    while (true) {
        println("Fetching latest release versions from $IXLAVIK_RELEASES_URL")
        val result = loadLatestIxlavikReleases()
        if (result.isSuccess) {
            val releases = result.value()
            println("Successfully fetched latest release versions")
            val settings = IxlavikContext.settings
            // Stores the fetched release version codes in the settings.
            settings.ixlavikReleases.updateReleaseVersionCodes(releases)
            delay(1.days)
        } else {
            System.err.println(result.failure())
            // 10 to 30 minutes
            delay((10..30).random().minutes)
        }
    }
}
