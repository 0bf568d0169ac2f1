package ixlavik.ui.tournaments

import compose.widgets.SnackbarHostState

import ixlavik.IxlavikContext
import ixlavik.tournaments.Composition

/**
 * Applies the cross-ship assistive effects of this composition.
 */
suspend fun Composition.applyAsActionEffects(snackbarHostState: SnackbarHostState) {
    // applyCrossShipAssistiveEffects needs EveData in scope as a receiver, so the call runs inside
    // with().
    with(IxlavikContext.eveData) {
        applyCrossShipAssistiveEffects(this, this@applyAsActionEffects, snackbarHostState)
    }
}
