/*
 * Shows the settings window only while the window manager reports an Open settings state, sized to
 * the theme default and centered against the main window. The Open state object holds the selected
 * pane, so the pane list reads and writes its selection there, and closing goes back through the
 * window manager. Two pane bodies render the about content and an editor that writes the clipboard
 * fit-export options into the shared settings.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.utils.rememberCenteredWindowState
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.ui.AboutDialogContent
import ixlavik.ui.FitExportOptionsEditor
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.Panes

@Composable
fun SettingsWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    val windowState = windowManager.settingsWindowState
    // Returning early drops the window from composition, so no window exists for any state other
    // than Open.
    if (windowState !is SettingsWindowState.Open) {
        return
    }
    val windowPositionState = rememberCenteredWindowState(
        relativeTo = windowManager.mainWindowState,
        size = IxlavikTheme.sizes.settingsWindowDefaultSize,
    )

    // Remembering the bound reference keeps one callback instance across recompositions until the
    // window manager itself changes.
    val onCloseRequest = remember(windowManager) {
        windowManager::closeSettingsWindow
    }
    IxlavikWindow(
        onCloseRequest = onCloseRequest,
        state = windowPositionState,
        title = "Settings",
    ) {
        SettingsWindowContent(windowState)
        // Re-run whenever the settings state or the underlying window changes
        LaunchedEffect(windowState, window) {
            // Each new Open state object or new window raises the window to the front, even if it
            // was already showing behind others.
            window.toFront()
        }
    }
}

@Composable private fun SettingsWindowContent(windowState: SettingsWindowState.Open) {
    Panes(
        descriptors = SettingsPane.entries,
        modifier = Modifier.width(IxlavikTheme.sizes.settingsPaneListWidth),
        paneContent = { pane -> pane.content() },
        selectedPane = windowState.pane,
        onPaneSelected = remember(windowState) {
            { pane -> windowState.pane = pane }
        },
    )
}

@Composable internal fun AboutPane() = Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
    AboutDialogContent(
        modifier = Modifier.width(IxlavikTheme.sizes.aboutDialogWidth)
            .padding(IxlavikTheme.spacing.xxxlarge)
            .padding(top = IxlavikTheme.spacing.xxxlarge),
    )
}

@Composable internal fun FitExportOptionsPane() {
    val settings = IxlavikContext.settings
    Column(
        modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.large),
    ) {
        Text("When copying a fit to the clipboard, include:")
        FitExportOptionsEditor(
            exportOptionSettings = settings.regularFitExportOptions,
            onExportOptionsChanged = remember(settings) {
                { newValue ->
                    settings.regularFitExportOptions = newValue
                }
            },
        )
    }
}
