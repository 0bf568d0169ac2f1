/*
 * An editing action that sets the enabled flag of the modules in the listed slots of one slot
 * type, skipping slots with no module.
 */
package ixlavik.ui.fiteditor

import eve.data.ModuleSlotType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

internal class RigEnabledChange(
    private val fit: Fit,
    private val slotType: ModuleSlotType,
    private val slotIndices: List<Int>,
    private val newState: Boolean,
) : FitEditingAction() {
    override fun FittingEngine.ModificationScope.performEdit() {
        slotIndices.forEach { slotIndex ->
            fit.modules.inSlot(slotType, slotIndex)?.let {
                it.enabled = newState
            }
        }
    }

    override fun FittingEngine.ModificationScope.revertEdit() {
        slotIndices.forEach { slotIndex ->
            fit.modules.inSlot(slotType, slotIndex)?.let {
                // Revert writes the negation of newState to each occupied slot, so newState true
                // is reverted to false.
                it.enabled = !newState
            }
        }
    }
}
