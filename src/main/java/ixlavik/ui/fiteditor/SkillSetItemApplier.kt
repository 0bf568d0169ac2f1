/*
 * Suspending action that sets the fit's skill set through the undo/redo queue.
 */
package ixlavik.ui.fiteditor

import ixlavik.fits.FitHandle

class SkillSetItemApplier(
    private val undoRedoQueue: FitEditorUndoRedoQueue,
    private val fitHandle: FitHandle,
    private val item: SkillSetDropdownItem
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The item must be a SkillSetItem; any other dropdown entry makes the cast below throw.
        undoRedoQueue.performAndAppend(
            setFitSkillSetAction(
                fitHandle,
                (item as SkillSetDropdownItem.SkillSetItem).skillSetHandle
            )
        )
    }
}
