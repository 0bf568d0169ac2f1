package ixlavik.ui.tournaments

import androidx.compose.ui.window.FrameWindowScope

/** Brings the window to the front. */
suspend fun FrameWindowScope.bringToFront() {
    // This only raises the window and changes no Compose state.
    this.window.toFront()
}
