/*
 * Shows one desktop window per damage graph state held by the window manager, each displaying its
 * composition's graph. Each window stores its native window on its state, and hands every close,
 * whether the user asks or the composition is deleted, to the window manager.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberWindowState
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikWindow
import ixlavik.ui.graphs.CompositionDamageGraphContent

/**
 * Only the starting size, since rememberWindowState keeps later user resizing.
 */
private val CompositionDamageGraphWindowDefaultSize = DpSize(1000.dp, 900.dp)

@Composable
fun CompositionDamageGraphWindows() {
  val windowManager = LocalIxlavikWindowManager.current

  windowManager.compositionDamageGraphWindowStates.forEach {
    // Keying by the state keeps each window's remembered state with the right entry as the list
    // changes.
    key(it) {
      CompositionDamageGraphWindow(it)
    }
  }
}

@Composable
private fun CompositionDamageGraphWindow(state: CompositionDamageGraphWindowState) {
  val windowManager = LocalIxlavikWindowManager.current

  val composition = state.composition

  IxlavikWindow(
      onCloseRequest = { windowManager.closeCompositionDamageGraphWindow(state) },
      state = rememberWindowState(size = CompositionDamageGraphWindowDefaultSize),
      title = "Damage Graph \u2014 ${composition.name}") {
    Surface(Modifier.fillMaxSize()) {
      CompositionDamageGraphContent(composition)
    }

    // Re-runs whenever the native window changes, so the state always holds the current one.
    LaunchedEffect(state, window) {
      state.window = window
    }

    // Close the window once its composition has been deleted
    LaunchedEffect(composition, composition.deleted) {
      // Keying on the deleted flag makes this re-run the moment it turns true.
      if (composition.deleted) {
        windowManager.closeCompositionDamageGraphWindow(state)
      }
    }
  }
}
