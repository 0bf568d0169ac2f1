package ixlavik.ui.fiteditor

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

/**
 * Undoable change of the pilot security status; revert restores the value stored in prevValue.
 */
private class SetSecurityStatusAction(
    val fit: Fit,
    val prevValue: Double,
    val newValue: Double,
) : FitEditingAction() {
    override fun FittingEngine.ModificationScope.performEdit() {
        fit.ship.setPilotSecurityStatus(newValue)
    }

    override fun FittingEngine.ModificationScope.revertEdit() {
        fit.ship.setPilotSecurityStatus(prevValue)
    }
}
