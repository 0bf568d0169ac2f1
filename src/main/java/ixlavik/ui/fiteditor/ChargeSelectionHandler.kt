/*
 * Applies a chosen charge to a slot group's modules through the undo/redo queue, optionally with
 * the desktop carousel animation.
 */
package ixlavik.ui.fiteditor

import eve.data.types.ChargeType

import ixlavik.fitting.Fit

class ChargeSelectionHandler(
    private val fit: Fit,
    private val slotGroup: ModuleSlotGroup,
    private val undoRedoQueue: FitEditorUndoRedoQueue,
) : (ChargeType, Boolean) -> Unit {
    override fun invoke(chargeType: ChargeType, triggerCarouselAnimation: Boolean) {
        val action = setChargeAction(fit, slotGroup, chargeType)
        // When setChargeAction yields null, nothing is performed or added to the undo history.
        if (action != null) {
            undoRedoQueue.performAndAppend(
                withDesktopCarouselAnimation(action, triggerCarouselAnimation)
            )
        }
    }
}
