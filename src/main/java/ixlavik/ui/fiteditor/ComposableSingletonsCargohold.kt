/*
 * Keeps a single lambda that draws the placeholder row for an empty cargo slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

internal object ComposableSingletonsCargohold {
  internal val emptyCargoRowContent: @Composable GridScope.GridRowScope.() -> Unit =
    @Composable fun GridScope.GridRowScope.() {
      EmptyRowContent(text = "Empty cargo slot")
    }
}
