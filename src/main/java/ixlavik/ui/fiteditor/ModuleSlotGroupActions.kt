package ixlavik.ui.fiteditor

import eve.data.types.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module
import ixlavik.utils.UndoRedoAction

/**
 * The actions that change how a rack's slots are grouped; each is undoable.
 */
interface RackSlotGroupingActions {
    fun assembleGroupAction(group: MultiModuleSlot): UndoRedoAction<FitEditorUndoRedoContext>
    fun disbandGroupAction(group: MultiModuleSlot): UndoRedoAction<FitEditorUndoRedoContext>
    fun addSlotAction(group: MultiModuleSlot, slotIndex: Int): UndoRedoAction<FitEditorUndoRedoContext>
    fun removeSlotAction(group: MultiModuleSlot, slotIndex: Int): UndoRedoAction<FitEditorUndoRedoContext>
}

/**
 * State shared by the actions that one call of [rememberSlotActions] builds, until it is [reset]
 * on the next recomposition: the groups already disbanded, so two actions built together don't
 * disband the same group twice.
 */
class SlotActionContext {
    private val disbandedGroups = mutableSetOf<MultiModuleSlot>()

    /**
     * True only the first time a group is marked in this context; later calls for an equal group
     * return false.
     */
    internal fun markDisbanded(group: MultiModuleSlot): Boolean = disbandedGroups.add(group)

    fun reset() {
        disbandedGroups.clear()
    }
}

/**
 * The action that disbands [group] before its slots are refitted one by one; null when there are
 * no grouping actions or the group was already disbanded in this [ctx].
 */
fun Fit.removeSlotGroupAction(
    actions: RackSlotGroupingActions?,
    ctx: SlotActionContext,
    group: MultiModuleSlot
): UndoRedoAction<FitEditorUndoRedoContext>? {
    // Without grouping actions there is nothing to disband. The group is marked only when actions
    // exist, so a null here does not use up the mark.
    if ((actions == null) || !ctx.markDisbanded(group))
        return null
    return actions.disbandGroupAction(group)
}

/**
 * The state of a module fitted in place of another.
 */
enum class NewModuleState {
    /** The replaced module's state, where the new module can be in it. */
    PreserveReplaced,

    /** The state a newly fitted module gets. */
    DefaultInitial,
}

/**
 * The state a newly fitted module of [moduleType] gets: active if it can be activated, else online.
 */
fun defaultInitialModuleState(moduleType: ModuleType): Module.State =
    if (moduleType.isActivable) Module.State.ACTIVE else Module.State.ONLINE

/**
 * [state], lowered to the highest state a module of [moduleType] can be in.
 */
fun Module.State.coercedFor(moduleType: ModuleType): Module.State = when {
    (this == Module.State.OVERLOADED) && !moduleType.isOverloadable ->
        Module.State.ACTIVE.coercedFor(moduleType)
    (this == Module.State.ACTIVE) && !moduleType.isActivable -> Module.State.ONLINE
    else -> this
}

/**
 * The edit that fits [moduleType] into every slot of [group], keeping a loaded charge the new module
 * can use, else loading its [preloadedCharge]; null when every slot already holds that module.
 */
fun fitModulesToSlotGroupAction(
    fit: Fit,
    moduleType: ModuleType,
    newModuleState: NewModuleState,
    group: ModuleSlotGroup,
): FitEditingAction? {
    val slotType = moduleType.slotType
    // Lazy, so the preloaded charge is looked up only if some replaced slot has no loaded charge
    // the new module can take. It is never looked up when every slot already holds the module.
    val preloadedCharge by lazy { preloadedCharge(IxlavikContext.eveData, fit, moduleType) }
    val replacements = group.slotIndices.mapNotNull { slotIndex ->
        val current = fit.modules.inSlot(slotType, slotIndex)
        // A slot already holding this module type is left untouched, keeping its state and charge.
        if (current?.type == moduleType)
            return@mapNotNull null
        val state = when {
            (current != null) && (newModuleState == NewModuleState.PreserveReplaced) ->
                current.state.coercedFor(moduleType)
            else -> defaultInitialModuleState(moduleType)
        }
        // The loaded charge survives only if the new module can load it; otherwise the preloaded
        // one is used, also for empty slots.
        val charge = current?.loadedCharge?.type?.takeIf { moduleType.canLoadCharge(it) } ?: preloadedCharge
        ModuleReplacement(
            fit = fit,
            removedModuleInfo = current?.let { ModuleInfo(slotIndex, it) },
            fitModuleInfo = ModuleInfo(slotIndex, moduleType, charge, state, null, null),
        )
    }
    // Every slot already held the module, so there is no edit to make.
    if (replacements.isEmpty())
        return null
    return object : FitEditingAction() {
        override fun FittingEngine.ModificationScope.performEdit() {
            for (replacement in replacements)
                with(replacement) { performEdit() }
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            // Undone in reverse, so each replacement is reverted against the state its own perform
            // left.
            for (replacement in replacements.asReversed())
                with(replacement) { revertEdit() }
        }
    }
}

/**
 * The reason [moduleType] can't be fitted to a slot of [fit] (replacing the module in
 * [replacedSlotIndices]), or null if it can.
 */
fun cannotFitModuleReason(fit: Fit, moduleType: ModuleType, replacedSlotIndices: List<Int>): String? {
    val shipType = fit.ship.type
    if (!shipType.canFit(moduleType))
        return "${moduleType.name} can't be fitted to a ${shipType.name}"
    // The modules now in the slots being replaced; empty slots add nothing.
    val replaced = replacedSlotIndices.mapNotNull { fit.modules.inSlot(moduleType.slotType, it) }
    // Hardpoints left once the replaced modules are gone. For example, 6 turret hardpoints with 5
    // turrets fitted, replacing 2 slots of which one holds a turret, gives 6 - 5 + 1 = 2 free.
    fun freeHardpoints(total: Int, uses: (ModuleType) -> Boolean): Int =
        total - fit.modules.all.count { uses(it.type) } + replaced.count { uses(it.type) }
    // One new module goes into each replaced slot index.
    val newCount = replacedSlotIndices.size
    if (usesTurretHardpointProperty.get(moduleType) &&
        (freeHardpoints(fit.fitting.turretHardpoints.total, usesTurretHardpointProperty::get) < newCount))
        return "No free turret hardpoints"
    if (usesLauncherHardpointProperty.get(moduleType) &&
        (freeHardpoints(fit.fitting.launcherHardpoints.total, usesLauncherHardpointProperty::get) < newCount))
        return "No free launcher hardpoints"
    return null
}

/**
 * Selects the row at [index] in the editor.
 */
fun FitEditorUndoRedoContext.selectFitIndex(index: Int) {
    // Does nothing when the editor has no selection model.
    selectionModel?.selectIndex(index)
}
