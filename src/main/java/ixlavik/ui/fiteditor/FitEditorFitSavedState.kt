package ixlavik.ui.fiteditor

import java.util.concurrent.atomic.AtomicReference
import ixlavik.utils.UndoRedoQueue

/**
 * What the fit editor keeps of one fit while the fit exists, so switching to another fit and back
 * keeps its undo history and weapon grouping.
 */
class FitEditorFitSavedState {
    /**
     * The context of the editor currently showing the fit; the undo queue's actions run in it.
     */
    val undoRedoQueueContext = AtomicReference<FitEditorUndoRedoContext?>(null)

    /**
     * Weapons start grouped for a fit the editor has not shown before.
     */
    var groupWeapons: Boolean = true

    val undoRedoQueue = UndoRedoQueue {
        // The context is looked up each time an action runs, so the queue follows whichever editor
        // shows the fit now. With no editor, it throws with this message.
        requireNotNull(undoRedoQueueContext.get()) { "No fit editor shows this fit" }
    }
}
