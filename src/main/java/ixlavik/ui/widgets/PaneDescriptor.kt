/*
 * Holds a pane's title and an optional icon that composes into a given Modifier.
 */
package ixlavik.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

interface PaneDescriptor {
    val title: String
    val icon: (@Composable (Modifier) -> Unit)?
}
