/*
 * Replaces the pending module setting. It first reverts the previous setting action, then performs
 * a replacement for the new module type and stores it as the current setting.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState
import eve.data.types.ModuleType

private class LocalModuleReplaceSequence(
    private val undoRedoContext: FitEditorUndoRedoContext,
    private val replacementModuleType: ModuleType?,
    private val actions: ModuleSlotActions,
    private val moduleSettingAction: MutableState<FitEditingAction?>,
) {
    suspend fun run() {
        // Reverting first means at most one setting action is applied at a time.
        moduleSettingAction.value?.revert(undoRedoContext)
        // With a null replacement type nothing is performed, and the stored setting becomes null.
        val mutationAction = replacementModuleType?.let { actions.replaceModuleAction(it) }
        mutationAction?.perform(undoRedoContext)
        moduleSettingAction.value = mutationAction
    }
}
