/*
 * Shows the doctrines window while the window manager holds its state as open, with position and
 * size kept in that state's saved settings. Closing goes through the window manager, and the
 * content is the shared tournament window content for the doctrines descriptor.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.WindowPosition
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.SimpleSavedWindowState
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.tournaments.doctrinesDescriptor
import ixlavik.ui.IxlavikTheme

/**
 * The doctrines window: compositions without tournament rules, shown like the tournament window.
 * Its open state and bounds are kept in the settings' doctrines window.
 */
@Composable
fun DoctrinesWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    val state = windowManager.doctrinesWindowState
    // Nothing is composed while the saved state is closed.
    if (state !is SimpleSavedWindowState.Open) {
        return
    }
    val windowState = rememberWindowStateAndUpdateSettings(
        state.windowSettings,
        defaultPosition = { WindowPosition.PlatformDefault },
        defaultSize = { IxlavikTheme.sizes.tournamentWindowDefaultSize },
    )
    IxlavikWindow(
        onCloseRequest = windowManager::closeDoctrinesWindow,
        state = windowState,
        title = doctrinesDescriptor.name,
    ) {
        TournamentWindowContent(doctrinesDescriptor)

        // Hands the created window to the open state, again whenever the state or window changes.
        LaunchedEffect(state, window) {
            state.window = window
        }
    }
}
