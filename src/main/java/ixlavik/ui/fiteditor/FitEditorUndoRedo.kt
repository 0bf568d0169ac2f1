/*
 * Provides the fit editor's composition-local undo/redo queue, a helper that ignores null actions,
 * and a remembered context built from the selection model, slot-group state and error callback.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import ixlavik.utils.UndoRedoAction

/**
 * Reading this with no provider above it throws IllegalStateException.
 */
val LocalFitEditorUndoRedoQueue = compositionLocalOf<FitEditorUndoRedoQueue> {
    error("Missing local FitEditorUndoRedoQueue")
}

fun FitEditorUndoRedoQueue.performAndAppendIfNotNull(
    action: UndoRedoAction<FitEditorUndoRedoContext>?,
    restoreSelection: Boolean = true
) {
    if (action != null) {
        performAndAppend(action, restoreSelection)
    }
}

@Composable
fun rememberUndoRedoQueueContext(
    selectionModel: SlotSelectionModel?,
    moduleSlotGroupsState: ModuleSlotGroupsState,
    showError: (String) -> Unit
): FitEditorUndoRedoContext {
    // A new context is built only when one of these three keys changes; otherwise recompositions
    // reuse the same instance.
    return remember(selectionModel, moduleSlotGroupsState, showError) {
        FitEditorUndoRedoContext(selectionModel, moduleSlotGroupsState, showError)
    }
}
