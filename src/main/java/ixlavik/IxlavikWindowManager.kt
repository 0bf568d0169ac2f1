/*
 * Creates the program's desktop windows and tracks which of them are open. IxlavikWindow and
 * IxlavikDialogWindow wrap the Compose Desktop window functions: they scale density by
 * applicationUiScale, provide per-window composition locals and turn close shortcuts into close
 * requests. rememberWindowStateAndUpdateSettings builds a WindowState from saved settings, and
 * WindowStateSettingsCollector writes floating bounds back as they change. IxlavikWindowManager
 * keeps one observable state per kind of secondary window, and AllSecondaryWindows composes
 * windows from that state. Its show and close methods update that state and, for most window
 * kinds, the persisted settings, so open windows come back on the next start.
 */
package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPlacement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ixlavik.fits.FitHandle
import ixlavik.tournaments.Composition
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.SecondaryFitWindowContent
import ixlavik.ui.registerFitWindow
import ixlavik.ui.graphs.GraphsWindow
import ixlavik.ui.graphs.GraphsWindowPane
import ixlavik.ui.graphs.GraphsWindowState
import ixlavik.ui.market.MarketTreeWindow
import ixlavik.ui.settings.SettingsPane
import ixlavik.ui.settings.SettingsWindow
import ixlavik.ui.settings.SettingsWindowState
import ixlavik.ui.tournaments.CompositionDamageGraphWindowState
import ixlavik.ui.tournaments.CompositionDamageGraphWindows
import ixlavik.ui.tournaments.DoctrinesWindow
import ixlavik.ui.tournaments.TournamentWindow
import ixlavik.ui.tournaments.TournamentWindowState
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState
import compose.input.KeyShortcut
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import compose.utils.LocalWindow
import compose.utils.LocalWindowState
import compose.utils.OperatingSystem
import compose.utils.TooltipHost
import compose.utils.ViewConfigurationForDragToReorder
import compose.utils.hostOs
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import org.jetbrains.compose.resources.painterResource
import ixlavik.sharedapp.generated.resources.Res
import ixlavik.sharedapp.generated.resources.window_icon
import ixlavik.ui.FitOpenerInNewWindowOnly
import ixlavik.ui.LocalFitOpener
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.applicationUiScale
import ixlavik.ui.widgets.ProvideStandardDialogs

/**
 * Static local, so providers are expected to rarely change; any read outside a provider throws,
 * which IxlavikWindow triggers because it reads this local.
 */
val LocalIxlavikWindowManager = staticCompositionLocalOf<IxlavikWindowManager> {
    throw IllegalStateException("No WindowManager provided")
}

/**
 * Expressed in dp; enforceGoodInitialState and applyMinimumWindowSize multiply it by
 * applicationUiScale before applying it.
 */
private val DefaultMinWindowSize = DpSize(200.dp, 160.dp)

/**
 * Remembers a [WindowState] and ensures that, whenever it is modified, the corresponding
 * [IxlavikSettings.WindowSettings] is updated to reflect the new state.
 */
@Composable
fun rememberWindowStateAndUpdateSettings(
          windowSettings: IxlavikSettings.WindowSettings,
          defaultPosition: () -> WindowPosition,
          defaultSize: () -> DpSize,
          minimumSize: DpSize = DefaultMinWindowSize,
): WindowState {
    // Keyed on windowSettings, so a different settings object yields a fresh WindowState. Saved
    // position and size win, and the default lambdas run only when the saved value is null.
    val state = remember(windowSettings) {
        WindowState(
            position = windowSettings.position ?: defaultPosition(),
            size = windowSettings.size ?: defaultSize(),
        ).also {
            // Make sure the initial size is not below the minimum size
            it.enforceGoodInitialState(minimumSize)
        }
    }
    // snapshotFlow emits a new pair whenever position or size changes; the effect restarts if
    // either key changes, so the collector always writes into the current settings object.
    LaunchedEffect(windowSettings, state) {
        snapshotFlow { state.position to state.size }
            .collect(WindowStateSettingsCollector(windowSettings, state))
    }
    return state
}

/**
 * A size below the minimum in either dimension is raised to the minimum scaled by
 * applicationUiScale. With minimum 200x160, scale 1.5 and size 150x300: 150 < 200 triggers the
 * branch, width becomes 300 and height stays 300, since 300 already exceeds 240. An Unspecified
 * size is left alone.
 */
fun WindowState.enforceGoodInitialState(minimumSize: DpSize) {
    if (size == DpSize.Unspecified) return
    if (size.width < minimumSize.width || size.height < minimumSize.height) {
        size = DpSize(
            width = size.width.coerceAtLeast(minimumSize.width * applicationUiScale),
            height = size.height.coerceAtLeast(minimumSize.height * applicationUiScale),
        )
    }
}

/**
 * Default icon for both IxlavikWindow and IxlavikDialogWindow; a null painter leaves the window
 * without an icon.
 */
@Composable
private fun defaultWindowIcon(): Painter? = if (hostOs == OperatingSystem.MacOS) {
    // No window icon on macOS
    null
} else {
    painterResource(Res.drawable.window_icon)
}

@Composable
fun ProvideWindowCompositionLocals(content: @Composable () -> Unit) {
    // Reads the density from the enclosing composition and multiplies it, so every dp in the
    // window grows with the UI scale. For example, platform density 2.0 at scale 1.25 gives 2.5
    // pixels per dp.
    val standardDensity = LocalDensity.current.density
    CompositionLocalProvider(
        LocalDensity provides Density(
            standardDensity * applicationUiScale,
        ),
        LocalViewConfiguration provides ViewConfigurationForDragToReorder(),
        content = content
    )
}

/**
 * Standard window for the program. Each call gets its own KeyShortcutsManager, kept across
 * recompositions, and needs a LocalIxlavikWindowManager provider above it.
 */
@Composable
fun IxlavikWindow(
          onCloseRequest: () -> Unit,
              state: WindowState = rememberWindowState(),
              visible: Boolean = true,
              title: String = "Untitled",
              icon: Painter? = defaultWindowIcon(),
              undecorated: Boolean = false,
              transparent: Boolean = false,
              resizable: Boolean = true,
              enabled: Boolean = true,
              focusable: Boolean = true,
              alwaysOnTop: Boolean = false,
              onPreviewKeyEvent: (KeyEvent) -> Boolean = { false },
          onKeyEvent: (KeyEvent) -> Boolean = { false },
          minimumSize: DpSize? = null,
    content: @Composable FrameWindowScope.() -> Unit
) {
    // Per-window shortcuts manager
    val shortcutsManager = remember { KeyShortcutsManager() }
    val windowManager = LocalIxlavikWindowManager.current
    // Content in this window receives this opener through LocalFitOpener; remembering it per
    // manager keeps the same instance across recompositions.
    val fitOpener = remember(windowManager) { FitOpenerInNewWindowOnly(windowManager) }
    // Handlers are tried in order: the caller's preview handler, then this window's shortcuts,
    // then the two close shortcuts. The first one that returns true consumes the event.
    // shortcutsManager needs no key because its remember has none.
    val usePreviewKeyEvent = remember(onPreviewKeyEvent, onCloseRequest, windowManager) {
        { event: KeyEvent ->
            when {
                onPreviewKeyEvent(event) -> true
                shortcutsManager.onKeyEvent(event) -> true
                // Both press and release of the shortcut are consumed, but only KeyDown acts, so
                // one press closes the window once and the release reaches no other handler.
                KeyShortcut.closeUi matches event -> {
                    if (event.type == KeyEventType.KeyDown) {
                        onCloseRequest()
                    }
                    true
                }
                // Closes every secondary window through the manager, whichever window has focus;
                // the main window is not among them.
                KeyShortcut.closeAllUi matches event -> {
                    if (event.type == KeyEventType.KeyDown) {
                        windowManager.closeAllSecondaryWindows()
                    }
                    true
                }
                else -> false
            }
        }
    }
    androidx.compose.ui.window.Window(
        onCloseRequest = onCloseRequest,
        state = state,
        visible = visible,
        title = title,
        icon = icon,
        undecorated = undecorated,
        transparent = transparent,
        resizable = resizable,
        enabled = enabled,
        focusable = focusable,
        alwaysOnTop = alwaysOnTop,
        onPreviewKeyEvent = usePreviewKeyEvent,
        onKeyEvent = onKeyEvent,
        content = {
            ProvideWindowCompositionLocals {
                // Provided inside ProvideWindowCompositionLocals, so content sees the scaled
                // density together with this window's state, native window, shortcut manager and
                // fit opener.
                CompositionLocalProvider(
                    LocalWindowState provides state,
                    LocalWindow provides window,
                    LocalKeyShortcutsManager provides shortcutsManager,
                    LocalFitOpener provides fitOpener,
                ) {
                    TooltipHost(IxlavikTheme.tooltipHostProperties) {
                        ProvideStandardDialogs {
                            content()
                        }
                    }
                }
            }
            windowBackgroundFlashingOnCloseWorkaround()
            // Enforce the minimum window size
            LaunchedEffect(
                key1 = window,
                key2 = minimumSize,
                // The minimum size is in Dp, so it needs to be reapplied when the UI scale changes
                key3 = applicationUiScale,
            ) { applyMinimumWindowSize(minimumSize) }
        }
    )
}

/**
 * Dialog counterpart of IxlavikWindow. It has no shortcut manager, no window locals and no minimum
 * size, and Escape closes it as well.
 */
@Composable
fun IxlavikDialogWindow(
          onCloseRequest: () -> Unit,
              state: DialogState = rememberDialogState(),
              visible: Boolean = true,
              title: String = "Untitled",
              icon: Painter? = defaultWindowIcon(),
              undecorated: Boolean = false,
              transparent: Boolean = false,
              resizable: Boolean = true,
              enabled: Boolean = true,
              focusable: Boolean = true,
              onPreviewKeyEvent: (KeyEvent) -> Boolean = { false },
          onKeyEvent: (KeyEvent) -> Boolean = { false },
    content: @Composable DialogWindowScope.() -> Unit,
) {
    // The caller's handler runs first; closeUi or Escape then requests a close on KeyDown and
    // consumes both press and release.
    val usePreviewKeyEvent = remember(onPreviewKeyEvent, onCloseRequest) {
        { event: KeyEvent ->
            when {
                onPreviewKeyEvent(event) -> true
                ((KeyShortcut.closeUi matches event) || (KeyShortcut.esc matches event)) -> {
                    if (event.type == KeyEventType.KeyDown) {
                        onCloseRequest()
                    }
                    true
                }
                else -> false
            }
        }
    }
    // Content gets only the scaled density, view configuration, tooltip host and standard dialogs;
    // it does not receive LocalWindow, LocalWindowState or a fit opener.
    DialogWindow(
        onCloseRequest = onCloseRequest,
        state = state,
        visible = visible,
        title = title,
        icon = icon,
        undecorated = undecorated,
        transparent = transparent,
        resizable = resizable,
        enabled = enabled,
        focusable = focusable,
        onPreviewKeyEvent = usePreviewKeyEvent,
        onKeyEvent = onKeyEvent,
        content = {
            ProvideWindowCompositionLocals {
                TooltipHost(IxlavikTheme.tooltipHostProperties) {
                    ProvideStandardDialogs {
                        content()
                    }
                }
            }
            windowBackgroundFlashingOnCloseWorkaround()
        }
    )
}

/**
 * What the window manager knows of an open window: the native window, once it has been shown.
 */
open class IxlavikWindowInfo {
    /**
     * Stays null until something records the native window; the show methods then skip toFront
     * while it is null.
     */
    var window: ComposeWindow? = null
}

/**
 * An open window whose bounds are kept in [windowSettings].
 */
open class IxlavikWindowWithSettingsInfo<S : IxlavikSettings.WindowSettings>(val windowSettings: S) : IxlavikWindowInfo()

/**
 * Writes the position and size of a floating window into its settings; a maximized, fullscreen or
 * minimized window keeps the bounds it had before.
 */
class WindowStateSettingsCollector(
    private val windowSettings: IxlavikSettings.WindowSettings,
    private val state: WindowState,
) : FlowCollector<Pair<WindowPosition, DpSize>> {
    /**
     * Emissions made while the window is maximized, fullscreen or minimized are dropped.
     * Maximizing therefore changes the live size without touching the settings, and the last
     * floating bounds are what get restored.
     */
    override suspend fun emit(value: Pair<WindowPosition, DpSize>) {
        if ((state.placement != WindowPlacement.Floating) || state.isMinimized) return
        val (position, size) = value
        windowSettings.position = position
        windowSettings.size = size
    }
}

/**
 * Sets the native minimum size of the window to [minimumSize] at the current UI scale, or removes
 * it when null.
 */
fun FrameWindowScope.applyMinimumWindowSize(minimumSize: DpSize?) {
    // Converts dp to AWT units by the UI scale and truncates: 200x160 dp at scale 1.25 becomes
    // Dimension(250, 200). A null argument sets the native minimum to null.
    window.minimumSize = minimumSize?.let {
        Dimension((it.width.value * applicationUiScale).toInt(), (it.height.value * applicationUiScale).toInt())
    }
}

/**
 * Owns the open or closed state of every window of the program, keeps it in the settings so the
 * windows reopen on the next start, and raises or closes them.
 */
class IxlavikWindowManager(
    val mainWindowState: WindowState,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Taken once at construction; every show and close method writes to this same settings object.
     */
    private val settings = IxlavikContext.settings

    /**
     * Set by attachMainWindow; until then bringMainWindowToFront can only un-minimize through
     * mainWindowState.
     */
    private var mainWindow: ComposeWindow? = null

    /** The id of the fit shown in the main window; the fit itself is looked up once fits exist. */
    private var mainWindowFitId: Int? by mutableStateOf(settings.mainWindow.fitId)

    /** The fit shown in the main window; null when none is, or it has been deleted. */
    val mainWindowFitHandle: FitHandle?
        get() = mainWindowFitId?.let { IxlavikContext.fits.handleById(it) }?.takeIf { it.storedFit != null }

    /**
     * Snapshot list, so AllSecondaryWindows recomposes when entries are added or removed.
     * openFitInSecondaryWindow and restoreSecondaryFitWindows each add a handle only when no entry
     * holds it, which keeps one window per fit.
     */
    private val secondaryFitWindows = mutableStateListOf<Pair<FitHandle, SecondaryFitWindowInfo>>()
    /**
     * Guards the restore so it runs once per manager, even if AllSecondaryWindows leaves and
     * re-enters composition and its LaunchedEffect runs again.
     */
    private var secondaryFitWindowsRestored = false

    /**
     * Starts Open when the saved open flag is true, so the market tree window reappears at startup
     * if it was open at exit.
     */
    var marketTreeWindowState: SimpleSavedWindowState by mutableStateOf(settings.marketTreeWindow.savedState())
        private set

    var doctrinesWindowState: SimpleSavedWindowState by mutableStateOf(settings.doctrinesWindow.savedState())
        private set

    /**
     * The settings window is never persisted and always starts closed.
     */
    var settingsWindowState: SettingsWindowState by mutableStateOf(SettingsWindowState.Closed)
        private set

    /**
     * Reopens only when the saved tournament id maps to a known descriptor; an unknown id starts
     * Closed and leaves the saved id untouched.
     */
    var tournamentWindowState: TournamentWindowState by mutableStateOf(
        settings.tournamentWindow.tournamentId?.let { tournamentDescriptorById[it] }?.let {
            TournamentWindowState.Open(it, settings.tournamentWindow)
        } ?: TournamentWindowState.Closed
    )
        private set

    /**
     * Starts closed on every run; showGraphsWindow opens it with bounds kept only in memory.
     */
    var graphsWindowState: GraphsWindowState by mutableStateOf(GraphsWindowState.Closed)
        private set

    /**
     * Mutable backing list; callers get a read-only Collection view and change it only through the
     * show and close methods.
     */
    private val _compositionDamageGraphWindowStates = mutableStateListOf<CompositionDamageGraphWindowState>()
    val compositionDamageGraphWindowStates: Collection<CompositionDamageGraphWindowState>
        get() = _compositionDamageGraphWindowStates

    /**
     * Maps the persisted open flag to the matching window state; the Open state holds the same
     * settings object, so later bound changes are written there.
     */
    private fun IxlavikSettings.WindowSettingsWithOpenState.savedState() =
        if (open) SimpleSavedWindowState.Open(this) else SimpleSavedWindowState.Closed

    fun attachMainWindow(window: ComposeWindow) {
        mainWindow = window
    }

    /**
     * Un-minimizes through the state first, then raises and focuses the native window if
     * attachMainWindow has been called.
     */
    fun bringMainWindowToFront() {
        mainWindowState.isMinimized = false
        mainWindow?.toFront()
        mainWindow?.requestFocus()
    }

    /**
     * Composes every open window other than the main one; on its first composition it also
     * reopens the fit windows that were open when the program last quit.
     */
    @Composable
    fun AllSecondaryWindows() {
        // Keyed on Unit, so this runs when the call enters composition;
        // restoreSecondaryFitWindows' flag stops repeat runs.
        LaunchedEffect(Unit) {
            restoreSecondaryFitWindows()
        }
        // key(fitHandle) ties each window's remembered state to its fit, so closing one window
        // does not hand its state to the window after it in the list.
        for ((fitHandle, info) in secondaryFitWindows) {
            key(fitHandle) {
                SecondaryFitWindow(fitHandle, info)
            }
        }
        MarketTreeWindow()
        SettingsWindow()
        TournamentWindow()
        DoctrinesWindow()
        (graphsWindowState as? GraphsWindowState.Open)?.let { GraphsWindow(it, ::closeGraphsWindow) }
        CompositionDamageGraphWindows()
    }

    @Composable
    private fun SecondaryFitWindow(fitHandle: FitHandle, info: SecondaryFitWindowInfo) {
        // Bounds are read from and written to this fit's own settings entry; with no saved
        // position, the platform chooses where the window goes.
        val windowState = rememberWindowStateAndUpdateSettings(
            windowSettings = info.windowSettings,
            defaultPosition = { WindowPosition.PlatformDefault },
            defaultSize = { IxlavikTheme.sizes.mainWindowDefaultSize },
        )
        // The title follows the fit's name. The close request removes the entry from
        // secondaryFitWindows, and that drops this window from composition.
        IxlavikWindow(
            onCloseRequest = { closeSecondaryFitWindow(fitHandle) },
            state = windowState,
            title = fitHandle.name,
        ) {
            registerFitWindow(this@IxlavikWindowManager, fitHandle)
            SecondaryFitWindowContent(fitHandle)
        }
    }

    /**
     * Saved entries become windows. An entry is dropped from the settings when it has no fit id,
     * when handleById returns null, or when its handle already has a window. Example: entries for
     * fit 3, fit 3 and no id give one window and two removed entries.
     */
    private fun restoreSecondaryFitWindows() {
        if (secondaryFitWindowsRestored) return
        secondaryFitWindowsRestored = true
        for (windowSettings in settings.secondaryFitWindows) {
            val fitHandle = windowSettings.fitId?.let { IxlavikContext.fits.handleById(it) }
            if ((fitHandle == null) || secondaryFitWindows.any { it.first == fitHandle })
                settings.removeSecondaryFitWindow(windowSettings)
            else
                addSecondaryFitWindow(fitHandle, windowSettings)
        }
    }

    /**
     * The coroutine waits until storedFit becomes null and then closes the window; if it is
     * already null, first returns at once. The job is stored so that closing the window by other
     * means cancels it.
     */
    private fun addSecondaryFitWindow(fitHandle: FitHandle, windowSettings: IxlavikSettings.FitWindowSettings) {
        // Closes the window once the fit is deleted
        val deletionListener = coroutineScope.launch {
            snapshotFlow { fitHandle.storedFit }.first { it == null }
            closeSecondaryFitWindow(fitHandle)
        }
        secondaryFitWindows.add(fitHandle to SecondaryFitWindowInfo(deletionListener, windowSettings))
    }

    /**
     * Updates the snapshot state, so mainWindowFitHandle readers recompose, and the settings, so
     * the same fit is shown on the next start.
     */
    fun showFitInMainWindow(fitHandle: FitHandle) {
        mainWindowFitId = fitHandle.fitId
        settings.mainWindow.fitId = fitHandle.fitId
    }

    /**
     * A fit that already has a window is only brought to the front, if its native window is known;
     * otherwise a new settings entry is created and the window is added.
     */
    fun openFitInSecondaryWindow(fitHandle: FitHandle) {
        val existing = secondaryFitWindows.firstOrNull { it.first == fitHandle }
        if (existing != null) {
            existing.second.window?.toFront()
            return
        }
        addSecondaryFitWindow(fitHandle, settings.addSecondaryFitWindow(fitHandle.fitId))
    }

    /**
     * Records the native window so that a later openFitInSecondaryWindow can raise it; does
     * nothing for a fit without an entry.
     */
    fun registerSecondaryFitWindow(fitHandle: FitHandle, window: ComposeWindow) {
        secondaryFitWindows.firstOrNull { it.first == fitHandle }?.second?.window = window
    }

    /**
     * Removes the entry, stops its deletion listener and drops its settings entry so the window is
     * not restored. A second call for the same fit, for example a close request followed by a
     * deletion, returns early.
     */
    private fun closeSecondaryFitWindow(fitHandle: FitHandle) {
        val index = secondaryFitWindows.indexOfFirst { it.first == fitHandle }
        if (index < 0) return
        val (_, info) = secondaryFitWindows.removeAt(index)
        info.deletionListener.cancel()
        settings.removeSecondaryFitWindow(info.windowSettings)
    }

    /**
     * Copies the handles first, because each close removes an entry from the list being walked.
     * Composition damage graph windows are cleared in one step.
     */
    fun closeAllSecondaryWindows() {
        secondaryFitWindows.map { it.first }.forEach(::closeSecondaryFitWindow)
        closeMarketTreeWindow()
        closeSettingsWindow()
        closeTournamentWindow()
        closeDoctrinesWindow()
        closeGraphsWindow()
        _compositionDamageGraphWindowStates.clear()
    }

    /**
     * An already open window is only raised; otherwise the open flag is persisted before the state
     * switches, so the window also reopens on the next start.
     */
    fun showMarketTreeWindow() {
        (marketTreeWindowState as? SimpleSavedWindowState.Open)?.let {
            it.window?.toFront()
            return
        }
        settings.marketTreeWindow.open = true
        marketTreeWindowState = SimpleSavedWindowState.Open(settings.marketTreeWindow)
    }

    /**
     * Persists open = false so the window stays closed on the next start.
     */
    fun closeMarketTreeWindow() {
        settings.marketTreeWindow.open = false
        marketTreeWindowState = SimpleSavedWindowState.Closed
    }

    fun showDoctrinesWindow() {
        (doctrinesWindowState as? SimpleSavedWindowState.Open)?.let {
            it.window?.toFront()
            return
        }
        settings.doctrinesWindow.open = true
        doctrinesWindowState = SimpleSavedWindowState.Open(settings.doctrinesWindow)
    }

    fun closeDoctrinesWindow() {
        settings.doctrinesWindow.open = false
        doctrinesWindowState = SimpleSavedWindowState.Closed
    }

    /**
     * An open settings window switches to the requested pane and comes to the front instead of
     * being recreated; by default the first pane is shown.
     */
    fun showSettingsWindow(pane: SettingsPane = SettingsPane.entries.first()) {
        val state = settingsWindowState
        if (state is SettingsWindowState.Open) {
            state.pane = pane
            state.window?.toFront()
        } else {
            settingsWindowState = SettingsWindowState.Open(pane)
        }
    }

    /**
     * Only the in-memory state changes, since this window has nothing persisted.
     */
    fun closeSettingsWindow() {
        settingsWindowState = SettingsWindowState.Closed
    }

    /**
     * The same tournament only raises its window. A different one replaces the Open state, which
     * shows the new tournament, and its id is saved for the next start.
     */
    fun showTournamentWindow(descriptor: TournamentDescriptor) {
        val state = tournamentWindowState
        if ((state is TournamentWindowState.Open) && (state.tournamentDescriptor == descriptor)) {
            state.window?.toFront()
            return
        }
        settings.tournamentWindow.tournamentId = descriptor.id
        tournamentWindowState = TournamentWindowState.Open(descriptor, settings.tournamentWindow)
    }

    /**
     * Clearing the saved id makes the window start closed on the next run.
     */
    fun closeTournamentWindow() {
        settings.tournamentWindow.tournamentId = null
        tournamentWindowState = TournamentWindowState.Closed
    }

    /**
     * Opens the graphs window on [pane], showing [initialDisplayedFit] (by default the main
     * window's fit); an open graphs window switches to them and comes to the front.
     */
    fun showGraphsWindow(
        pane: GraphsWindowPane = GraphsWindowPane.entries.first(),
        initialDisplayedFit: FitHandle? = mainWindowFitHandle,
    ) {
        // An open graphs window keeps its state object and gets the new pane and fit; otherwise a
        // new Open state is made around the in-memory graphsWindowSettings.
        val state = graphsWindowState
        if (state is GraphsWindowState.Open) {
            state.pane = pane
            state.initialDisplayedFit = initialDisplayedFit
            state.window?.toFront()
        } else {
            graphsWindowState = GraphsWindowState.Open(pane, initialDisplayedFit, graphsWindowSettings)
        }
    }

    /** The graphs window's bounds are kept only while the program runs. */
    private val graphsWindowSettings = settings.WindowSettings(StoredWindowSettingsWithOpenState())

    /**
     * graphsWindowSettings is kept, so a window reopened during the same run gets the same
     * settings object.
     */
    fun closeGraphsWindow() {
        graphsWindowState = GraphsWindowState.Closed
    }

    /**
     * One window per composition, compared with ==; a repeat request only raises the existing
     * window when its native window is known.
     */
    fun showCompositionDamageGraphWindow(composition: Composition) {
        val existing = _compositionDamageGraphWindowStates.firstOrNull { it.composition == composition }
        if (existing != null)
            existing.window?.toFront()
        else
            _compositionDamageGraphWindowStates.add(CompositionDamageGraphWindowState(composition))
    }

    /**
     * Removing the state from the snapshot list is all that closes the window; nothing is
     * persisted for these windows.
     */
    fun closeCompositionDamageGraphWindow(state: CompositionDamageGraphWindowState) {
        _compositionDamageGraphWindowStates.remove(state)
    }
}
