/*
 * Provides composable lambdas for graph rows: two fixed text labels, an info-cell renderer that
 * draws nothing, and one that draws damage-target cells.
 */
package ixlavik.ui.graphs

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import compose.widgets.GridScope

val signatureRadiusLabel: @Composable () -> Unit = {
	Text("Signature Radius")
}

val maxVelocityLabel: @Composable () -> Unit = {
	Text("Max. Velocity")
}

val emptyInfoCells: (@Composable GridScope.GridRowScope.(source: GraphSource, firstInfoColumnIndex: Int) -> Unit) = { _, _ ->
	// nothing
}

/**
 * The cast throws ClassCastException for any GraphSource that is not a DamageTarget.
 */
val damageTargetInfoCells: (@Composable GridScope.GridRowScope.(source: GraphSource, firstInfoColumnIndex: Int) -> Unit) = { source, firstInfoColumnIndex ->
	DamageTargetRowInfoCells(source as DamageTarget, firstInfoColumnIndex)
}
