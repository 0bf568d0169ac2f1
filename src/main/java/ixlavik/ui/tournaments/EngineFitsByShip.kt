package ixlavik.ui.tournaments

import androidx.compose.runtime.State
import ixlavik.fits.FitHandle
import ixlavik.fits.FitsContext
import ixlavik.fitting.Fit
import ixlavik.tournaments.Composition

/**
 * Resolves the engine fit of each ship's fit handle; ships whose engine fit can't be obtained are
 * left out of the result.
 */
private class EngineFitsByShip(
    private val fits: FitsContext,
    private val fitHandleByShip: State<Map<Composition.Ship, FitHandle>>,
) {
    suspend operator fun invoke(): Map<Composition.Ship, Fit> = buildMap {
        // Handles are read once at call time; later changes to the state don't affect this run.
        for ((ship, handle) in fitHandleByShip.value) {
            // A ship with no engine fit is skipped, so the map may have fewer entries than the
            // handles.
            fits.engineFitOfOrNull(handle)?.let { put(ship, it) }
        }
    }
}
