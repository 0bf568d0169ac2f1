package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

import ixlavik.ui.Icons

/**
 * Icon content for adaptation cycles.
 */
internal val lambda942015537: @Composable () -> Unit = {
  Icons.AdaptationCycles()
}

/**
 * Icon content for spool-up cycles.
 */
internal val lambdaNeg718270074: @Composable () -> Unit = {
  Icons.SpoolupCycles()
}
