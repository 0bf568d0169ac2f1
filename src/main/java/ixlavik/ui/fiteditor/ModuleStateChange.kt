/*
 * Provides an undoable edit that sets the state of the modules in the given slots, applying
 * newState on perform and prevState on revert. Empty slots are skipped.
 */
package ixlavik.ui.fiteditor

import eve.data.ModuleSlotType

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module

internal class ModuleStateChange(
    private val fit: Fit,
    private val slotType: ModuleSlotType,
    private val slotIndices: List<Int>,
    private val prevState: Module.State,
    private val newState: Module.State,
) : FitEditingAction() {
    override fun FittingEngine.ModificationScope.performEdit() {
        for (slotIndex in slotIndices) {
            fit.modules.inSlot(slotType, slotIndex)?.let { module ->
                setState(module, newState)
            }
        }
    }

    /**
     * Every module is set to the same prevState, whatever state each one had before the edit.
     */
    override fun FittingEngine.ModificationScope.revertEdit() {
        for (slotIndex in slotIndices) {
            fit.modules.inSlot(slotType, slotIndex)?.let { module ->
                setState(module, prevState)
            }
        }
    }
}
