/*
 * Shared composable lambda that draws the placeholder row for an empty damage slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

internal val emptyDamageRowContent: @Composable GridScope.GridRowScope.() -> Unit = {
  EmptyRowContent(text = "Empty damage slot")
}
