package ixlavik.ui.market

import androidx.compose.ui.window.FrameWindowScope

import ixlavik.SimpleSavedWindowState

/**
 * Stores the frame's window in the saved state; the cast throws ClassCastException unless the
 * state is Open.
 */
internal fun recordWindow(state: SimpleSavedWindowState, frameWindowScope: FrameWindowScope) {
    state as SimpleSavedWindowState.Open
    state.window = frameWindowScope.window
}
