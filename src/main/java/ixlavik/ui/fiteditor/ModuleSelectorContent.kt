/*
 * Supplies the module selector grid row for a slot group. It passes the carousel and callbacks
 * straight through and takes the cannot-fit reason from the slot actions.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import eve.data.types.ModuleType

class ModuleSelectorContent(
    private val slotGroup: ModuleSlotGroup,
    private val slotActions: ModuleSlotActions,
) : ModuleSelectorProvider {
    @Composable
    override fun GridScope.GridRowScope.content(
        carousel: Carousel<ModuleType>?,
        onModuleSelected: (ModuleType) -> Unit,
        onEditingCancelled: () -> Unit,
    ) {
        // A picked module is reported through onModuleSelected, which is handed to the selector as
        // its addModule callback.
        ModuleSelector(
            slotGroup = slotGroup,
            carousel = carousel,
            cannotFitReason = slotActions.cannotFitReason,
            addModule = onModuleSelected,
            onEditingCancelled = onEditingCancelled,
        )
    }
}
