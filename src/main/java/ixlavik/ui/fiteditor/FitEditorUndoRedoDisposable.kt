/*
 * On dispose, clears the saved state's undo/redo context, but only if it still holds this context.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.DisposableEffectResult

class FitEditorUndoRedoDisposable(
    private val savedState: FitEditorFitSavedState,
    private val context: FitEditorUndoRedoContext
) : DisposableEffectResult {
    override fun dispose() {
        savedState.undoRedoQueueContext.compareAndSet(context, null)
    }
}
