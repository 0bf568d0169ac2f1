/*
 * Data passed to fit-editor undo/redo actions: selection, module slot-group state and error
 * reporter.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Immutable

@Immutable
data class FitEditorUndoRedoContext(
    val selectionModel: SlotSelectionModel?,
    val moduleSlotGroupsState: ModuleSlotGroupsState,
    val showError: (String) -> Unit
)
