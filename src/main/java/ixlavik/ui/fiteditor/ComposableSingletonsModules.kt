/*
 * Shared composable lambdas that draw the adaptation cycles and spoolup cycles icons.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

import ixlavik.ui.Icons

internal val adaptationCyclesIcon: @Composable () -> Unit = {
  Icons.AdaptationCycles()
}

internal val spoolupCyclesIcon: @Composable () -> Unit = {
  Icons.SpoolupCycles()
}
