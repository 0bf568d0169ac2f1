/*
 * Provides a sensor-strength label and two info-cell lambdas for grid rows: one draws nothing, the
 * other draws ECM target cells.
 */
package ixlavik.ui.graphs

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import compose.widgets.GridScope

val sensorStrengthLabel: @Composable () -> Unit = {
	Text(text = "Sensor Strength")
}

val ecmEmptyInfoCells: @Composable GridScope.GridRowScope.(source: GraphSource, firstInfoColumnIndex: Int) -> Unit = { _, _ ->
	// nothing
}

/**
 * The cast throws ClassCastException unless the source is an EcmTarget.
 */
val ecmTargetInfoCells: @Composable GridScope.GridRowScope.(source: GraphSource, firstInfoColumnIndex: Int) -> Unit = { source, firstInfoColumnIndex ->
	EcmTargetRowInfoCells(source as EcmTarget, firstInfoColumnIndex)
}
