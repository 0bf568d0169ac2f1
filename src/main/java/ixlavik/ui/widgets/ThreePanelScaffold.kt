/*
 * Lays out a screen as a column holding a row (optional left panel, middle area, optional right
 * panel) above an optional full-width status bar, with an optional snackbar host drawn on top at
 * the bottom centre. Each slot is wrapped in a Box whose background comes from the theme's
 * scaffold colours, and both side panels share one colour. A null slot draws nothing, and the
 * middle widens into its space.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.widgets.SnackbarHostState
import ixlavik.ui.IxlavikTheme

/**
 * A scaffold that displays a central area, with optional panels on the left, right and below it, and an optional
 * snackbar host at the bottom.
 */
@Composable
fun ThreePanelScaffold(
    modifier: Modifier = Modifier,
    left: (@Composable BoxScope.() -> Unit)? = null,
    middle: @Composable BoxScope.() -> Unit,
    right: (@Composable BoxScope.() -> Unit)? = null,
    statusBar: (@Composable BoxScope.() -> Unit)? = null,
    snackbarHostState: SnackbarHostState? = null
) {
    Box(modifier = modifier) {
        val colors = IxlavikTheme.colors.threePanelScaffold()

        Column {
            // The weight gives this row all the height the status bar leaves, so the status bar
            // keeps its own measured height at the bottom.
            Row(modifier = Modifier.weight(1f)) {
                if (left != null) {
                    Box(modifier = Modifier.fillMaxHeight().background(colors.sideBackground)) {
                        left()
                    }
                }

                // Side panels are measured first at their content width, and this weighted middle
                // takes whatever width remains.
                Box(modifier = Modifier.weight(1f).fillMaxHeight().background(colors.middleBackground)) {
                    middle()
                }

                if (right != null) {
                    Box(modifier = Modifier.fillMaxHeight().background(colors.sideBackground)) {
                        right()
                    }
                }
            }

            if (statusBar != null) {
                Box(modifier = Modifier.fillMaxWidth().background(colors.statusBarBackground)) {
                    statusBar()
                }
            }
        }

        // The host is placed after the Column in the same Box, so the snackbar overlays the panels
        // instead of taking layout space.
        if (snackbarHostState != null) {
            // Snackbar
            SnackbarHost(
                hostState = snackbarHostState.materialState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = IxlavikTheme.spacing.large),
                snackbar = { snackbarData ->
                    Snackbar(snackbarData)
                }
            )
        }
    }
}
