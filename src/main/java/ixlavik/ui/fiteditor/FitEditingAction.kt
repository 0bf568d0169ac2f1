package ixlavik.ui.fiteditor

import ixlavik.IxlavikContext
import ixlavik.fitting.FittingEngine
import ixlavik.utils.UndoRedoAction

/**
 * An undoable edit of a fit. [perform] and [revert] run the edit inside
 * `IxlavikContext.fits.modifyAndSave`, so the changed fits are stored.
 */
abstract class FitEditingAction : UndoRedoAction<FitEditorUndoRedoContext> {
    /**
     * Subclasses override these methods or the WithContext variants. A method that is called
     * without being overridden throws IllegalStateException with the action's name.
     */
    open fun FittingEngine.ModificationScope.performEdit() {
        error("${this@FitEditingAction} has no edit")
    }

    open fun FittingEngine.ModificationScope.revertEdit() {
        error("${this@FitEditingAction} has no revert")
    }

    /**
     * The edit, with the editor's context; by default just [performEdit].
     */
    context(ctx: FitEditorUndoRedoContext)
    /**
     * Override this instead of performEdit when the edit needs the editor's context.
     */
    open fun FittingEngine.ModificationScope.performEditWithContext() = performEdit()

    context(ctx: FitEditorUndoRedoContext)
    open fun FittingEngine.ModificationScope.revertEditWithContext() = revertEdit()

    /**
     * Both perform and revert run inside modifyAndSave, so undo and redo are stored the same way
     * as the first edit.
     */
    override suspend fun perform(ctx: FitEditorUndoRedoContext) {
        IxlavikContext.fits.modifyAndSave {
            with(ctx) { performEditWithContext() }
        }
    }

    override suspend fun revert(ctx: FitEditorUndoRedoContext) {
        IxlavikContext.fits.modifyAndSave {
            with(ctx) { revertEditWithContext() }
        }
    }
}
