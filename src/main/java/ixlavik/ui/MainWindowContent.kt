/*
 * Builds the content of the main window and of windows that show a single fit. Both put the same
 * FitEditorAndStats composable into the middle and right panels of ThreePanelScaffold, and
 * isMiddle decides whether a panel shows the editor or the stats. Both panels get one
 * FitEditorInteractionSource, remembered per fit handle, and that shared instance is how the stats
 * reach the editor. A MutableState<Boolean> focus flag tells the middle panel to focus the editor
 * and is cleared once focus is requested. fitWindowKeyShortcuts attaches the window's key
 * shortcuts to the scaffold's modifier.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalClipboard
import compose.input.onKeyShortcut
import compose.widgets.LocalSnackbarHostState
import compose.widgets.ProvideLocalSnackbarHostState
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fits.FitHandle
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fiteditor.FitEditorInteractionSource
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.widgets.ThreePanelScaffold

/**
 * The main window once the program has started: the fit list on the left, the editor of the fit
 * it shows in the middle, the fit's stats on the right and the status bar below.
 */
@Composable
fun MainWindowContent() {
    val windowManager = LocalIxlavikWindowManager.current
    // Starts false, so the main window opens without moving focus into the editor; the flag is
    // handed to the fit opener and cleared by the middle panel after it requests focus.
    val requestFocusForFitEditor = remember { mutableStateOf(false) }
    // Keyed on windowManager, so the opener provided through LocalFitOpener stays the same object
    // across recompositions unless the window manager changes.
    val fitOpener = remember(windowManager) { WindowFitOpener(windowManager, requestFocusForFitEditor) }
    // Null when the main window shows no fit, which FitEditorAndStats turns into a prompt in the
    // middle panel.
    val fitHandle = windowManager.mainWindowFitHandle
    // A new source for each fit handle keeps interaction state from one fit out of the next; the
    // same instance goes to both panels.
    val interactionSource = remember(fitHandle) { FitEditorInteractionSource() }
    // LocalSnackbarHostState.current is read inside this block, because this is where the host
    // state is provided.
    ProvideLocalSnackbarHostState {
        // Descendants of the scaffold reach the opener through LocalFitOpener.
        CompositionLocalProvider(LocalFitOpener provides fitOpener) {
            ThreePanelScaffold(
                modifier = Modifier.fillMaxSize().fitWindowKeyShortcuts(windowManager, fitHandle),
                left = {
                    FitList(fitOpener, fitHandle, Modifier.fillMaxHeight())
                },
                middle = {
                    FitEditorAndStats(fitHandle, requestFocusForFitEditor, interactionSource, isMiddle = true)
                },
                right = {
                    FitEditorAndStats(fitHandle, requestFocusForFitEditor, interactionSource, isMiddle = false)
                },
                statusBar = { BottomStatusBar() },
                snackbarHostState = LocalSnackbarHostState.current,
            )
        }
        // Sits beside the scaffold, inside the snackbar provider but outside the LocalFitOpener
        // provider.
        OnStartupDialogs()
    }
}

/**
 * The content of a window showing one fit: its editor and its stats.
 */
@Composable
fun SecondaryFitWindowContent(fitHandle: FitHandle) {
    val windowManager = LocalIxlavikWindowManager.current
    // Starts true, so the editor takes focus as soon as this window's fit is loaded.
    val requestFocusForFitEditor = remember { mutableStateOf(true) }
    val interactionSource = remember(fitHandle) { FitEditorInteractionSource() }
    ProvideLocalSnackbarHostState {
        // Unlike the main window, this one has no fit list and no status bar.
        ThreePanelScaffold(
            modifier = Modifier.fillMaxSize().fitWindowKeyShortcuts(windowManager, fitHandle),
            middle = { FitEditorAndStats(fitHandle, requestFocusForFitEditor, interactionSource, isMiddle = true) },
            right = { FitEditorAndStats(fitHandle, requestFocusForFitEditor, interactionSource, isMiddle = false) },
            snackbarHostState = LocalSnackbarHostState.current,
        )
    }
}

/**
 * The editor (in the middle panel) or the stats (in the right one) of the fit, once it is loaded
 * into the engine; the editor takes the focus when [requestFocusForFitEditor] asks for it. The
 * stats reach the editor through [interactionSource].
 */
@Composable
private fun FitEditorAndStats(
    fitHandle: FitHandle?,
    requestFocusForFitEditor: MutableState<Boolean>,
    interactionSource: FitEditorInteractionSource,
    isMiddle: Boolean,
) {
    // Null when fitHandle is null and also while the fit behind the handle is still loading.
    val fit = IxlavikContext.fits.rememberEngineFitOf(fitHandle)
    if (fit == null) {
        // Only the middle panel shows the placeholder; the right panel stays empty.
        if (isMiddle) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(if (fitHandle == null) "Select a fit, or create a new one" else "Loading fit…")
            }
        }
        return
    }
    if (!isMiddle) {
        FitStats(fit, interactionSource, Modifier.width(IxlavikTheme.sizes.fitStatsWidth))
        return
    }
    // Remembered so that the same requester stays attached to the Box across recompositions.
    val focusRequester = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().focusRequester(focusRequester)) {
        FitEditor(fit, interactionSource)
    }
    // Restarts when the fit or the flag changes. For example, in a secondary window the flag is
    // true but the fit is null, so the function returns before this point; once the fit loads, the
    // effect runs, clears the flag and requests focus. The restart caused by clearing the flag
    // then sees false and does nothing.
    LaunchedEffect(fit, requestFocusForFitEditor.value) {
        if (requestFocusForFitEditor.value) {
            // The flag is cleared before focus is requested, so focus is taken only once for each
            // request.
            requestFocusForFitEditor.value = false
            focusRequester.requestFocus()
        }
    }
}

/**
 * The key shortcuts of a window showing [fitHandle].
 */
@Composable
private fun Modifier.fitWindowKeyShortcuts(windowManager: IxlavikWindowManager, fitHandle: FitHandle?): Modifier {
    // Read during composition because the shortcut lambdas run outside it, where composition
    // locals can't be read.
    val clipboard = LocalClipboard.current
    return this
        .onKeyShortcut(FitWindowKeyShortcuts.showDoctrinesWindow) { windowManager.showDoctrinesWindow() }
        .onKeyShortcut(FitWindowKeyShortcuts.showGraphsWindow) { windowManager.showGraphsWindow(initialDisplayedFit = fitHandle) }
        .onKeyShortcut(FitWindowKeyShortcuts.showMarketWindow) { windowManager.showMarketTreeWindow() }
        .onKeyShortcut(FitWindowKeyShortcuts.toggleUseTournamentRules) {
            // Toggles the tournament setting in the shared context, not anything tied to this
            // window's fit.
            IxlavikContext.tournaments.toggleUseCurrentTournamentRules()
        }
        .onKeyShortcut(FitWindowKeyShortcuts.CopyFitToClipboard) {
            // Does nothing when the window shows no fit; otherwise copies it with the default
            // export options.
            fitHandle?.let { copyFitToClipboard(clipboard, it, getDefaultFitExportOptions()) }
        }
}
