package ixlavik.ui.graphs

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import ixlavik.IxlavikWindow
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.widgets.Panes

/**
 * The size the window gets when its settings hold none.
 */
private val GraphsWindowDefaultSize = DpSize(1100.dp, 800.dp)

/**
 * The graphs window of [state]: the list of graphs on the left, and the selected one, showing the
 * state's initial fit, on the right. Its position and size are kept in the state's settings.
 */
@Composable
fun GraphsWindow(state: GraphsWindowState.Open, onCloseRequest: () -> Unit) {
    // Changes to the window's position and size are written back to the state's settings.
    val windowState = rememberWindowStateAndUpdateSettings(
        windowSettings = state.windowSettings,
        defaultPosition = { WindowPosition.PlatformDefault },
        defaultSize = { GraphsWindowDefaultSize },
    )
    IxlavikWindow(onCloseRequest = onCloseRequest, state = windowState, title = "Graphs") {
        GraphsWindowContent(state)
        // Binds again if the state or the window object changes.
        LaunchedEffect(state, window) {
            state.bindGraphsWindow(this@IxlavikWindow)
        }
    }
}

/**
 * The panes of the graphs window, one per GraphsWindowPane entry, with the state's selected pane
 * shown.
 */
@Composable
fun GraphsWindowContent(state: GraphsWindowState.Open) {
    // The selection callback is remembered per state, so it is recreated only when the state
    // changes.
    Panes(
        descriptors = GraphsWindowPane.entries,
        modifier = Modifier.width(200.dp),
        // Each pane starts afresh, with the window's initial fit
        paneContent = { pane -> key(pane) { pane.content(state.initialDisplayedFit) } },
        selectedPane = state.pane,
        onPaneSelected = remember(state) { { pane -> state.pane = pane } },
    )
}
