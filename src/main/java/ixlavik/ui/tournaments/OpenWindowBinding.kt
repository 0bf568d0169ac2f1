/*
 * Stores the Compose frame's AWT window on an open tournament state.
 */
package ixlavik.ui.tournaments

import androidx.compose.ui.window.FrameWindowScope

suspend fun TournamentWindowState.Open.bindWindow(windowScope: FrameWindowScope) {
    this.window = windowScope.window
}
