/*
 * An editing action that turns one side effect of the booster in a given slot on or off, and
 * restores prevState on revert.
 */
package ixlavik.ui.fiteditor

import eve.data.types.BoosterType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

internal class SetSideEffectState(
    private val fit: Fit,
    private val slotIndex: Int,
    private val sideEffect: BoosterType.SideEffect,
    val prevState: Boolean,
    val newState: Boolean,
) : FitEditingAction() {
    override fun FittingEngine.ModificationScope.performEdit() {
        // The !! requires a booster in slotIndex whenever the edit runs.
        setSideEffectActive(fit.boosters.inSlot(slotIndex)!!, sideEffect, newState)
    }

    override fun FittingEngine.ModificationScope.revertEdit() {
        setSideEffectActive(fit.boosters.inSlot(slotIndex)!!, sideEffect, prevState)
    }
}
