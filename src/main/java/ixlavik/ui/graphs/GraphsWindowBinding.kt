/*
 * Stores the frame window on an open graphs window state. The receiver must be Open, because the
 * cast throws on Closed.
 */
package ixlavik.ui.graphs

import androidx.compose.ui.window.FrameWindowScope

fun GraphsWindowState.bindGraphsWindow(windowScope: FrameWindowScope) {
    (this as GraphsWindowState.Open).window = windowScope.window
}
