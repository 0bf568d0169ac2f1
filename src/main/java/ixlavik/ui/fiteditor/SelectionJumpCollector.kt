package ixlavik.ui.fiteditor

import kotlinx.coroutines.flow.FlowCollector

/**
 * Jumps the selection to the incoming damage section when a
 * [FitEditorInteraction.FocusIncomingDamage] interaction is emitted.
 */
internal class SelectionJumpCollector(
    private val selectionModel: SlotSelectionModel,
) : FlowCollector<FitEditorInteraction> {

    override suspend fun emit(value: FitEditorInteraction) {
        // Any other interaction is ignored; only the incoming damage focus moves the selection.
        when (value) {
            is FitEditorInteraction.FocusIncomingDamage -> selectionModel.jumpToSection(selectionModel.IncomingDamageSection)
        }
    }
}
