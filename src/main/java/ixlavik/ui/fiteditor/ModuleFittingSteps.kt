/*
 * Fits a module type into a slot group and records each change as an undoable step in the caller's
 * composite scope. When the target group differs from the current one and the current one is a
 * MultiModuleSlot, its grouping is removed as a separate step first. Then the fitting, the
 * optional carousel animation and any reassembly of the new group are joined into one further
 * step.
 */
package ixlavik.ui.fiteditor

import eve.data.types.ModuleType

import ixlavik.fitting.Fit
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue
import ixlavik.utils.undoRedoTogether

internal class ModuleFittingSteps(
    private val updatedGroup: ModuleSlotGroup,
    private val slotGroup: ModuleSlotGroup,
    private val preserveState: Boolean,
    private val fit: Fit,
    private val moduleType: ModuleType,
    private val rackSlotGroupingActions: RackSlotGroupingActions?,
    private val slotActionContext: SlotActionContext,
    private val triggerCarouselAnimationAction: UndoRedoAction<FitEditorUndoRedoContext>,
    private val triggerCarouselAnimation: Boolean,
) {
    @Suppress("ReturnCount")
    suspend fun invoke(scope: UndoRedoQueue.CompositeUndoRedoScope<FitEditorUndoRedoContext>) {
        // Removal applies only when the group changes, so refitting within the same group keeps
        // its grouping intact.
        if (updatedGroup != slotGroup) {
            val removeSlotGroupAction = if (slotGroup is MultiModuleSlot)
                fit.removeSlotGroupAction(rackSlotGroupingActions, slotActionContext, slotGroup)
            else
                null
            if (removeSlotGroupAction != null) scope.performAndAddStep(removeSlotGroupAction)
        }
        val newModuleState = if (preserveState) NewModuleState.PreserveReplaced else NewModuleState.DefaultInitial
        val fitModulesToSlotGroupAction = fitModulesToSlotGroupAction(fit, moduleType, newModuleState, updatedGroup)
        // If no fitting action is produced, invoke stops here, so any removal step already
        // performed stays in the scope on its own.
        if (fitModulesToSlotGroupAction == null) return
        val assembleGroupAction = if (updatedGroup != slotGroup && updatedGroup is MultiModuleSlot)
            rackSlotGroupingActions?.assembleGroupAction(updatedGroup)
        else
            null
        // The animation action is passed as null when triggerCarouselAnimation is false, and
        // assembleGroupAction is null unless the group changed to a MultiModuleSlot and grouping
        // actions exist.
        val groupAction = undoRedoTogether(
            fitModulesToSlotGroupAction,
            triggerCarouselAnimationAction.takeIf { triggerCarouselAnimation },
            assembleGroupAction
        )
        scope.performAndAddStep(groupAction)
    }
}
