/*
 * Lays out each module rack of the fit editor as a grid section: a title row with slot usage, then
 * a module row for every slot group, followed by a charge row when the group has one. Each user
 * gesture on a row becomes a FitEditingAction handed to the undo/redo queue from
 * LocalFitEditorUndoRedoQueue. The edits defined here look modules up by slot type and index when
 * they run, rather than keeping module objects. rememberModuleSlotActions gathers a row's gestures
 * into ModuleSlotActions, which ModuleSlotRow wires to clicks, key shortcuts, the context menu and
 * the module selector. Refusals are shown through LocalFitEditorShowError, and the slot groups
 * come from LocalModuleSlotGroupsState.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.SpoolupCycles
import ixlavik.ui.widgets.MenuItem
import kotlin.math.ceil
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.buildAnnotatedString
import compose.input.KeyShortcut
import compose.input.PhysicalKey
import compose.input.onKeyShortcut
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.ModuleSlotType
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.IxlavikContext
import ixlavik.TestTags
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effectcolumn.rememberDisplayedChargeEffect
import ixlavik.ui.fiteditor.effectcolumn.rememberDisplayedModuleEffect
import ixlavik.sharedapp.generated.resources.Res
import ixlavik.sharedapp.generated.resources.item_active
import ixlavik.sharedapp.generated.resources.item_offline
import ixlavik.sharedapp.generated.resources.item_online
import ixlavik.sharedapp.generated.resources.item_overloaded
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.onEmptyQueryReturn
import org.jetbrains.compose.resources.painterResource

/**
 * The Spacebar and T shortcuts are joined with + into one value, which the context menu lists for
 * Toggle Primary State; it is internal so other fit editor code can bind the same keys.
 */
internal val TogglePrimaryState = KeyShortcut(PhysicalKey(Key.Spacebar)) + KeyShortcut(PhysicalKey(Key.T))
/**
 * Internal for the same reason; this file lists it for Toggle Online State.
 */
internal val ToggleOnlineState = KeyShortcut(PhysicalKey(Key.O))
/**
 * Used only by the Toggle Heat State entry of a module row's context menu.
 */
private val ToggleOverloadState = KeyShortcut(PhysicalKey(Key.H))

/**
 * An edit made of other edits, performed in order and reverted in reverse order.
 */
internal fun fitEditsTogether(actions: List<FitEditingAction>): FitEditingAction? = when (actions.size) {
    // With no edits there is nothing to queue; callers use ?.let or performAndAppendIfNotNull, so
    // no empty undo step is recorded.
    0 -> null
    // A lone edit is returned as it is, without a composite wrapper around it.
    1 -> actions.single()
    else -> compositeFitEditingAction(actions)
}

/**
 * An edit from two blocks; the blocks look the fit's items up when they run.
 */
internal fun fitEdit(
    perform: FittingEngine.ModificationScope.() -> Unit,
    revert: FittingEngine.ModificationScope.() -> Unit,
) = object : FitEditingAction() {
    // The blocks run with the modification scope as receiver, so they can call mutators that only
    // exist inside that scope, such as setCharge.
    override fun FittingEngine.ModificationScope.performEdit() = perform()
    // Revert is whatever the caller supplies; nothing here checks that it undoes perform.
    override fun FittingEngine.ModificationScope.revertEdit() = revert()
}

/**
 * The edit that empties the slots [slotIndices] of [slotType].
 */
private fun clearModulesAction(fit: Fit, slotType: ModuleSlotType, slotIndices: List<Int>): FitEditingAction? =
    fitEditsTogether(slotIndices.mapNotNull { slotIndex ->
        fit.modules.inSlot(slotType, slotIndex)?.let { ModuleReplacement(fit, ModuleInfo(slotIndex, it), null) }
    })

/**
 * The edit that moves the module in [slotIndex] of [slotType] to [targetIndex], shifting the modules
 * between them by one slot; the moved module's row is selected.
 */
private fun moveModuleAction(fit: Fit, slotType: ModuleSlotType, slotIndex: Int, targetIndex: Int): FitEditingAction {
    // Moving down (target after source) pulls the modules in between up by one index; moving up
    // pushes them down by one.
    val shift = if (targetIndex > slotIndex) -1 else 1
    // The range includes both ends; the source index is caught first in the mapping below, so only
    // the other slots in it are shifted.
    val between = minOf(slotIndex, targetIndex)..maxOf(slotIndex, targetIndex)
    // Maps every slot of the rack to its new index. Example: slotIndex 1 and targetIndex 3 give
    // shift -1 and range 1..3, so 0→0, 1→3, 2→1, 3→2 and 4→4, which is a permutation of the rack's
    // slots.
    val newOrder = fit.modules.slotsInRack(slotType).indices.associateWith {
        if (it == slotIndex) targetIndex else if (it in between) it + shift else it
    }
    // The inverse mapping, used for revert: in the example it is 0→0, 3→1, 1→2, 2→3 and 4→4.
    val oldOrder = newOrder.entries.associate { (old, new) -> new to old }
    return object : FitEditingAction() {
        /**
         * Both directions reorder the whole rack through the mappings; the module objects are
         * never looked up here.
         */
        override fun FittingEngine.ModificationScope.performEdit() = fit.reorderModules(slotType, indexMappingFunction(newOrder))
        override fun FittingEngine.ModificationScope.revertEdit() = fit.reorderModules(slotType, indexMappingFunction(oldOrder))
        /**
         * Overrides perform rather than performEdit, so that the editor's selection can follow the
         * module after the fit changes; revert leaves the selection alone.
         */
        override suspend fun perform(ctx: FitEditorUndoRedoContext) {
            super.perform(ctx)
            // selectionModel may be null, in which case nothing is selected.
            ctx.selectionModel?.selectModuleSlot(slotType, targetIndex)
        }
    }
}

/**
 * The edit that loads [chargeType] into the modules of [slotGroup]; null when they all hold it.
 */
fun setChargeAction(fit: Fit, slotGroup: ModuleSlotGroup, chargeType: ChargeType?): FitEditingAction? {
    // slotGroup's slot type is used to look up every slot below, both now and when the edit runs.
    val slotType = slotGroup.slotType
    // Only modules that don't already hold the charge are touched. With a null chargeType this
    // keeps the modules that hold any charge, so unloading skips empty modules.
    val modules = slotGroup.allModules.filterNotNull().filter { it.loadedCharge?.type != chargeType }
    // Every module already holds the requested charge, or none is loaded when unloading; returning
    // null keeps an empty edit out of the undo history.
    if (modules.isEmpty())
        return null
    // The slots of the touched modules, in the group's slot order; `in` compares modules by
    // equality.
    val slotIndices = slotGroup.slotIndices.filter { fit.modules.inSlot(slotType, it) in modules }
    // Recorded before the edit, so revert can put each slot's own charge back, including null for
    // a module that held none. Revert pairs these with slotIndices by position.
    val previousCharges = modules.map { it.loadedCharge?.type }
    // Looks the module up when the edit runs, so the edit works on whatever module sits in the
    // slot after other undos and redos. An empty slot is skipped, and a null charge unloads.
    fun FittingEngine.ModificationScope.load(slotIndex: Int, charge: ChargeType?) {
        val module = fit.modules.inSlot(slotType, slotIndex) ?: return
        if (charge == null) module.removeCharge() else module.setCharge(charge)
    }
    // For example, loading charge X into a group where one module holds Y and one holds nothing:
    // perform loads X into both, and revert loads Y back into the first and unloads the second.
    return fitEdit(
        perform = { slotIndices.forEach { load(it, chargeType) } },
        revert = { slotIndices.forEachIndexed { i, slotIndex -> load(slotIndex, previousCharges[i]) } },
    )
}

/**
 * The text of a charge slot: the charge's name and how many of it the module holds.
 */
fun chargeSlotText(moduleType: ModuleType, chargeType: ChargeType, chargeAmount: Int?): String =
    if (chargeAmount == null) chargeType.name else "${chargeType.name} ($chargeAmount)"

/**
 * How many charges of [chargeType] a module of [moduleType] holds.
 */
private fun chargeAmount(moduleType: ModuleType, chargeType: ChargeType): Int? =
    chargeType.volume.takeIf { it > 0 }?.let { (moduleType.capacity / it).toInt() }

/**
 * The state a module toggles to with the primary toggle: active and back to online for modules that
 * can be activated, online and offline for the others.
 */
internal fun Module.primaryToggledState(): Module.State = when {
    // Active and overloaded go back to online; this compares states by the enum's declaration
    // order.
    state >= Module.State.ACTIVE -> Module.State.ONLINE
    // An activable module that is offline or online goes straight to active.
    type.isActivable -> Module.State.ACTIVE
    // Non-activable modules only switch between online and offline.
    state == Module.State.ONLINE -> Module.State.OFFLINE
    else -> Module.State.ONLINE
}

/**
 * Builds a module row's callbacks. The fit, the slot group, the undo/redo queue, the rack actions,
 * the groups state and showError are passed to rememberSlotActions, and the block runs with a slot
 * action context as its receiver.
 */
@Composable
private fun rememberModuleSlotActions(
    fit: Fit,
    slotGroup: ModuleSlotGroup,
    rackActions: RackSlotGroupingActions,
): ModuleSlotActions {
    // The composition locals are read here, in the composable, because the callbacks below run
    // outside composition.
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val slotGroupsState = LocalModuleSlotGroupsState.current
    val showError = LocalFitEditorShowError.current
    val slotType = slotGroup.slotType
    return rememberSlotActions(fit, slotGroup, undoRedoQueue, rackActions, slotGroupsState, showError) {
        // Kept under a name because `this` means another receiver inside the composite-edit
        // lambdas, where the fitting steps and group removal still need this context.
        val context = this
        // A null action, meaning nothing changes, is ignored.
        fun performIfAny(action: FitEditingAction?) = undoRedoQueue.performAndAppendIfNotNull(action)
        // Applies one state to every slot of the group, starting from the representative module's
        // state; an empty group does nothing.
        fun setState(newState: (Module) -> Module.State) {
            val module = slotGroup.repModule ?: return
            // Rigs have no module states: any state request on a rig flips its enabled flag
            // instead, whatever state was requested.
            if (slotType == ModuleSlotType.RIG) {
                performIfAny(RigEnabledChange(fit, slotType, slotGroup.slotIndices, !module.enabled))
            } else {
                // coercedFor brings the requested state within what the module type allows. If the
                // result equals the current state, no edit is queued.
                val state = newState(module).coercedFor(module.type)
                if (state != module.state)
                    performIfAny(ModuleStateChange(fit, slotType, slotGroup.slotIndices, module.state, state))
            }
        }
        // The module to add is a copy of the group's representative module, placed in an empty
        // slot searched for from the group's first slot. The result is null when the group is
        // empty or the rack has no free slot.
        fun moduleToAdd(): Pair<Module, Int>? {
            val module = slotGroup.repModule ?: return null
            val target = findEmptySlotForAddingToGroup(fit, slotType, slotGroup.firstSlotIndex) ?: return null
            return module to target
        }
        // Checks only the single target slot that the copy would occupy.
        fun cannotAddReason(): String? = moduleToAdd()?.let { (module, target) -> cannotFitModuleReason(fit, module.type, listOf(target)) }
        // Slots move one to one only while no group of the rack spans several slots
        fun canMoveModules() = slotGroupsState[slotType].none { it is MultiModuleSlot }
        // A move needs a fitted module, a target different from the current slot, and a target
        // inside the rack's relevant slots. For example, with 5 relevant slots the target must lie
        // in 0..4.
        fun canMoveModuleTo(targetIndex: Int) = canMoveModules() && (slotGroup.repModule != null) &&
            (targetIndex != slotGroup.firstSlotIndex) && (targetIndex in 0..<fit.modules.relevantSlotCount(slotType))
        // Disallowed moves are dropped silently, with no error shown.
        fun moveModuleTo(targetIndex: Int) {
            if (canMoveModuleTo(targetIndex))
                undoRedoQueue.performAndAppend(moveModuleAction(fit, slotType, slotGroup.firstSlotIndex, targetIndex))
        }
        // A multi-slot group can shrink only while it spans more than one slot, so it always keeps
        // a slot. A single slot can be cleared only when it holds a module.
        fun slotToRemove(): Int? = when (slotGroup) {
            is MultiModuleSlot -> slotGroup.slotIndices.takeIf { it.size > 1 }?.let { slotToClearWhenRemovingFromGroup(slotGroup) }
            is SingleModuleSlot -> slotGroup.repModule?.let { slotToClearWhenRemovingSameItem(fit, slotType, slotGroup.slotIndex) }
        }
        // Every callback below reads slotGroup and the state of the fit when it is invoked, not
        // when it is built.
        ModuleSlotActions(
            cannotFitReason = { moduleType ->
                if (moduleType.slotType != slotType)
                    "${moduleType.name} is not a ${slotType.slotName} slot module"
                else {
                    // The slots the module would occupy depend on the weapon grouping setting, so
                    // the fitting check runs against that updated group and not the current one.
                    val updatedGroup = updatedSlotGroupWhenFittingModule(fit, moduleType, slotGroup, slotGroupsState.groupWeapons)
                    cannotFitModuleReason(fit, moduleType, updatedGroup.slotIndices)
                }
            },
            fit = { moduleType, preserveState, triggerCarouselAnimation ->
                val updatedGroup = updatedSlotGroupWhenFittingModule(fit, moduleType, slotGroup, slotGroupsState.groupWeapons)
                undoRedoQueue.performAndAppendComposite {
                    // Invoked with the composite edit's scope, so all the fitting steps end up as
                    // one undo entry.
                    ModuleFittingSteps(
                        updatedGroup = updatedGroup,
                        slotGroup = slotGroup,
                        preserveState = preserveState,
                        fit = fit,
                        moduleType = moduleType,
                        rackSlotGroupingActions = rackActions,
                        slotActionContext = context,
                        triggerCarouselAnimationAction = triggerDesktopCarouselAnimation,
                        triggerCarouselAnimation = triggerCarouselAnimation,
                    ).invoke(this)
                }
            },
            replaceModuleAction = { fitModulesToSlotGroupAction(fit, it, NewModuleState.PreserveReplaced, slotGroup) },
            canMoveModules = ::canMoveModules,
            moveModuleTo = ::moveModuleTo,
            canMoveModuleBy = { canMoveModuleTo(slotGroup.firstSlotIndex + it) },
            moveModuleBy = { moveModuleTo(slotGroup.firstSlotIndex + it) },
            clear = {
                undoRedoQueue.performAndAppendComposite {
                    // A weapon group is first taken apart, then its slots are emptied; both steps
                    // share one undo entry, so a single undo restores the group and its modules
                    // together.
                    if (slotGroup is MultiModuleSlot)
                        fit.removeSlotGroupAction(rackActions, context, slotGroup)?.let { performAndAddStep(it) }
                    // Slots that are already empty produce no step, and with no modules at all no
                    // clearing step is added.
                    clearModulesAction(fit, slotType, slotGroup.slotIndices)?.let { performAndAddStep(it) }
                }
            },
            setModuleState = { state -> setState { state } },
            togglePrimaryState = { setState { it.primaryToggledState() } },
            toggleOnlineState = {
                setState { if (it.state == Module.State.OFFLINE) defaultInitialModuleState(it.type) else Module.State.OFFLINE }
            },
            toggleOverloadState = {
                setState { if (it.state == Module.State.OVERLOADED) Module.State.ACTIVE else Module.State.OVERLOADED }
            },
            canAddOne = { (moduleToAdd() != null) && (cannotAddReason() == null) },
            addOne = {
                val (module, target) = moduleToAdd() ?: return@ModuleSlotActions
                cannotAddReason()?.let {
                    // A copy that can't be fitted is reported to the user and no edit is queued.
                    showError(it)
                    // Leaves the addOne callback, not just the let block.
                    return@ModuleSlotActions
                }
                val fitAction = ModuleReplacement(fit, null, ModuleInfo(target, module.type, module.loadedCharge?.type, module.state, null, null))
                undoRedoQueue.performAndAppendComposite {
                    // The copy keeps the representative module's type, loaded charge and state.
                    performAndAddStep(fitAction)
                    // For a grouped row, the new slot also joins the group, in the same undo
                    // entry.
                    if (slotGroup is MultiModuleSlot)
                        performAndAddStep(rackActions.addSlotAction(slotGroup, target))
                }
            },
            canRemoveOne = { slotToRemove() != null },
            removeOne = {
                val target = slotToRemove() ?: return@ModuleSlotActions
                undoRedoQueue.performAndAppendComposite {
                    // Mirrors addOne in reverse order: the slot first leaves the group, then its
                    // module is removed.
                    if (slotGroup is MultiModuleSlot)
                        performAndAddStep(rackActions.removeSlotAction(slotGroup, target))
                    // An already empty target slot adds no clearing step.
                    clearModulesAction(fit, slotType, listOf(target))?.let { performAndAddStep(it) }
                }
            },
            setSpoolupCycles = { module, cycles ->
                val previous = module.spoolupCycles ?: return@ModuleSlotActions
                val slotIndex = slotGroup.slotIndices.first { fit.modules.inSlot(slotType, it) == module }
                performIfAny(fitEdit(
                    perform = { fit.modules.inSlot(slotType, slotIndex)?.setSpoolupCycles(this, cycles) },
                    revert = { fit.modules.inSlot(slotType, slotIndex)?.setSpoolupCycles(this, previous) },
                ))
            },
            setAdaptationCycles = { module, cycles ->
                val previous = module.adaptationCycles ?: return@ModuleSlotActions
                val slotIndex = slotGroup.slotIndices.first { fit.modules.inSlot(slotType, it) == module }
                performIfAny(fitEdit(
                    perform = { fit.modules.inSlot(slotType, slotIndex)?.setAdaptationCycles(this, cycles) },
                    revert = { fit.modules.inSlot(slotType, slotIndex)?.setAdaptationCycles(this, previous) },
                ))
            },
        )
    }
}

/**
 * The picture of a module's state; clicking it toggles the primary state, a middle click the online
 * state.
 */
@Composable
internal fun ModuleStateIcon(module: Module, togglePrimaryState: () -> Unit, toggleOnline: () -> Unit) {
    // A disabled module, which this file only produces for rigs, shows as offline whatever its
    // state; overloaded is the only state left for the last branch.
    val resource = when {
        !module.enabled || (module.state == Module.State.OFFLINE) -> Res.drawable.item_offline
        module.state == Module.State.ONLINE -> Res.drawable.item_online
        module.state == Module.State.ACTIVE -> Res.drawable.item_active
        else -> Res.drawable.item_overloaded
    }
    // IconCellLayout supplies the modifier `it` that sizes the image within its cell.
    IconCellLayout {
        // A press of the default button toggles the primary state and a middle press toggles
        // online. Both are marked consumed, so the press is not passed on.
        Image(
            painter = painterResource(resource),
            contentDescription = "${module.state}",
            modifier = it
                .onMousePress(consume = true) { togglePrimaryState() }
                .onMousePress(button = compose.input.MouseButton.Middle, consume = true) { toggleOnline() }
        )
    }
}

/**
 * The cells of a fitted module's row; the heat toggle and the cycle selectors are kept for the
 * callers that show them.
 */
@Composable
fun GridScope.GridRowScope.ModuleSlotContent(
    module: Module,
    moduleCount: Int?,
    carousel: Carousel<ModuleType>,
    togglePrimaryState: () -> Unit,
    toggleOverloaded: () -> Unit,
    toggleOnline: () -> Unit,
    showSpoolupCyclesSelector: () -> Unit,
    showAdaptationCyclesSelector: () -> Unit,
) {
    // moduleCount is non-null only for multi-slot groups; a single slot passes null.
    cell(GridCols.STATE_ICON) { ModuleStateIcon(module, togglePrimaryState, toggleOnline) }
    cell(GridCols.TYPE_ICON) { TypeIconCellContent(module) }
    cell(GridCols.NAME) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The name takes the remaining width, so the cycle indicators after it keep their own
            // size. A group of three shows as "3x " before the name.
            CarouselSlotContent(
                carousel = carousel,
                itemType = module.type,
                modifier = Modifier.weight(1f),
                options = singleTextOption { if (moduleCount == null) it.name else "${moduleCount}x ${it.name}" },
            )
            // Shown only for modules with a spool-up property; clicking it opens the selector menu
            // of ModuleSlotRow.
            module.spoolupCyclesProperty?.let {
                CyclesIndicator(spoolupCyclesIcon, SpoolupCyclesFormatter(it.value), showSpoolupCyclesSelector)
            }
            // Shown only when the module has adaptation cycles set.
            module.adaptationCycles?.let {
                // A number of cycles is shown as that number; any other value, such as Maximum,
                // shows as "Max".
                val text = if (it is AdaptationCycles.Number) AdaptationCyclesIndicatorIntToString(it.cycleCount) else "Max"
                CyclesIndicator(adaptationCyclesIcon, text, showAdaptationCyclesSelector)
            }
        }
    }
    // The power and CPU columns show the group's total. For example, 3 modules at 12.5 CPU show
    // "37.5", and 2 modules at 10 power show "20".
    val count = moduleCount ?: 1
    // A module type with no power need leaves the cell empty, while CPU is always shown.
    cell(GridCols.POWER) { module.type.powerNeed?.let { Text((it * count).asResourceText()) } }
    cell(GridCols.CPU) { module.cpuNeed.doubleValue.let { Text((it * count).asResourceText()) } }
    cell(GridCols.RANGE) { TextAndTooltipCell(rememberDisplayedModuleRange(module)) }
    // The effect is also computed for the group's count.
    cell(GridCols.EFFECT) { TextAndTooltipCell(rememberDisplayedModuleEffect(module, count)) }
    PriceCell(module.type)
}

/**
 * The spool-up or adaptation cycles of a module, with their icon, in small print to leave the
 * module's name its room; a click shows their selector.
 */
@Composable
private fun CyclesIndicator(icon: @Composable () -> Unit, text: String, showSelector: () -> Unit) {
    // The click is consumed here, so opening the selector doesn't also reach the row below.
    Row(
        Modifier.padding(end = IxlavikTheme.spacing.xsmall).onMousePress(consume = true) { showSelector() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon comes first, followed by the single-line cycle text.
        icon()
        Text(text, maxLines = 1, style = IxlavikTheme.textStyles.footnote)
    }
}

/**
 * The choices of a cycles selector: the maximum, then each number of cycles from 0 to [count].
 */
private fun <T> cyclesChoices(count: Int, maximum: T, number: (Int) -> T, text: (Int) -> String, set: (T) -> Unit) =
    listOf("Maximum" to { set(maximum) }) + (0..count).map { text(it) to { set(number(it)) } }

/**
 * A module type without the named attribute reads as 0.0.
 */
private fun Module.attributeValue(name: String) =
    type.attributeValues.getDoubleValueOrNull(IxlavikContext.eveData.attributes.double(name)) ?: 0.0

/**
 * The spool-up cycles [module] can be set to, up to those that reach its maximum bonus.
 */
private fun spoolupCyclesChoices(module: Module, actions: ModuleSlotActions) = cyclesChoices(
    ceil(module.attributeValue("damageMultiplierBonusMax") / module.attributeValue("damageMultiplierBonusPerCycle")).toInt(),
    SpoolupCycles.Maximum, { SpoolupCycles.Number(it.toDouble()) }, { SpoolupCyclesFormatter(it.toDouble()) },
) { actions.setSpoolupCycles(module, it) }

/**
 * The adaptation cycles [module] can be set to, up to those that can shift a resistance fully.
 */
private fun adaptationCyclesChoices(module: Module, actions: ModuleSlotActions) = cyclesChoices(
    ceil(100 / module.attributeValue("resistanceShiftAmount")).toInt(),
    AdaptationCycles.Maximum, { AdaptationCycles.Number(it) }, AdaptationCyclesIndicatorIntToString,
) { actions.setAdaptationCycles(module, it) }

/**
 * Whole numbers print without decimals and other values with one decimal: 8.0 gives "8" and 37.5
 * gives "37.5".
 */
private fun Double.asResourceText() = if (this == Math.floor(this)) toInt().toString() else "%.1f".format(this)

/**
 * One row per slot group, which is either one slot or several grouped slots; it shows either the
 * fitted module or an empty slot and opens the module selector while editing.
 */
@Composable
private fun GridScope.ModuleSlotRow(fit: Fit, slotGroup: ModuleSlotGroup, rackActions: RackSlotGroupingActions) {
    val slotType = slotGroup.slotType
    val actions = rememberModuleSlotActions(fit, slotGroup, rackActions)
    val module = slotGroup.repModule
    val clipboard = LocalClipboard.current
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val showError = LocalFitEditorShowError.current
    val eveData = IxlavikContext.eveData
    // The open cycle selector's choices. A non-empty list opens the dropdown at the end of the
    // row, and an empty list closes it.
    var cyclesChoices by remember { mutableStateOf(emptyList<Pair<String, () -> Unit>>()) }
    // Used when a pasted in-game link names a module that has to be fetched before it can be
    // fitted.
    val retrieveItem = rememberRemoteItemRetrieval<ModuleType>(showError)
    // Rebuilt only when the fitted type changes. It offers variations among the module types of
    // this rack's slot type, and is null for an empty group.
    val carousel = remember(module?.type) {
        module?.type?.let { moduleType -> variationsCarousel(moduleType, eveData.moduleTypes.filter { it.slotType == slotType }) }
    }
    // Checks the fit first, so a module that can't be fitted shows its reason instead of queuing
    // an edit.
    val fitModule = remember(actions, showError) {
        { moduleType: ModuleType, preserveState: Boolean ->
            val reason = actions.cannotFitReason(moduleType)
            // This path fits without animating the carousel.
            if (reason != null) showError(reason) else actions.fitModule(moduleType, preserveState)
        }
    }
    // Both are looked up outside remember so that they can serve as its keys.
    val editMutation = SlotContextAction.rememberEditMutation(slotGroup)
    val editPriceOverride = module?.let { SlotContextAction.rememberEditPriceOverride(it.type) }
    // Read on every composition and used as keys, so the menu drops Move Up or Move Down as soon
    // as the move becomes impossible.
    val canMoveUp = actions.canMoveSlotUp()
    val canMoveDown = actions.canMoveSlotDown()
    // The menu is rebuilt whenever any of these keys change.
    val contextActions = remember(slotGroup, module, actions, clipboard, showError, editMutation, retrieveItem, editPriceOverride, canMoveUp, canMoveDown) {
        // Pasted text is fitted without preserving state. Text that names no known module is tried
        // as an in-game link before it counts as unknown.
        val paste = SlotContextAction.pasteFromClipboard(
            clipboard = clipboard,
            getItem = { text -> moduleFromClipboardText(this, text) },
            onItem = { moduleType: ModuleType -> fitModule(moduleType, false) },
            onNoItem = { text ->
                // An in-game item link names a mutated module, fetched from the game's web API
                val fetched = with(eveData) { dynamicModuleFromClipboardText(text) }
                if (fetched == null) showError("No module named \"$text\"")
                else retrieveItem(fetched) { fitModule(it, false) }
            },
        )
        // An empty slot offers only Paste.
        if (module == null) listOf(paste)
        else listOfNotNull(
            SlotContextAction.showInfo(module),
            SlotContextAction.separator,
            SlotContextAction.cutToClipboard(clipboard, actions.clear, slotGroup::clipboardText),
            SlotContextAction.copyToClipboard(clipboard, slotGroup::clipboardText),
            paste,
            SlotContextAction.separator,
            SlotContextAction.clear(actions.clear),
            SlotContextAction("Toggle Primary State", null, listOf(TogglePrimaryState), actions.togglePrimaryState),
            SlotContextAction("Toggle Online State", null, listOf(ToggleOnlineState), actions.toggleOnlineState),
            SlotContextAction("Toggle Heat State", null, listOf(ToggleOverloadState), actions.toggleOverloadState),
            SlotContextAction("Add One", { ixlavik.ui.Icons.PlusOne() }, listOf(AddOne), actions.addOne),
            SlotContextAction("Remove One", { ixlavik.ui.Icons.MinusOne() }, listOf(RemoveOne), actions.removeOne),
            SlotContextAction("Move Up", ComposableSingletonsFitEditor.moveUpIcon, action = actions::moveSlotUp).takeIf { canMoveUp },
            SlotContextAction("Move Down", ComposableSingletonsFitEditor.moveDownIcon, action = actions::moveSlotDown).takeIf { canMoveDown },
            SlotContextAction.separator,
            SlotContextAction.addToCargo(undoRedoQueue, fit, module.type),
        ) + listOfNotNull(editMutation, module.type.mutation?.let { mutation ->
            SlotContextAction("Revert Mutation", { ixlavik.ui.Icons.RevertMutation() }) { fitModule(mutation.baseType as ModuleType, true) }
        }, SlotContextAction.separator, editPriceOverride)
    }
    // The test tag names the row by slot type and first slot index, so grouped rows are tagged by
    // their first slot.
    SlotRow(
        modifier = Modifier.testTag(TestTags.FitEditor.moduleRow(slotType, slotGroup.firstSlotIndex)),
        modifierWhenNotEditing = if ((module == null) || (carousel == null)) Modifier
        else Modifier.carouselShortcuts(carousel, module.type) { actions.fitModule(it, preserveState = true, triggerCarouselAnimation = true) },
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            with(ModuleSelectorContent(slotGroup, actions)) {
                // Picking a type that the carousel offers, meaning a variation of the fitted one,
                // keeps the module's state; any other type doesn't.
                content(carousel, { moduleType ->
                    actions.fitModule(moduleType, carousel?.items?.contains(moduleType) == true)
                    // Editing ends after the fit request, whether or not it succeeded.
                    onEditingCompleted()
                }, onEditingCompleted)
            }
        },
    ) {
        // An empty group has no carousel either, so both conditions lead here.
        if ((module == null) || (carousel == null))
            EmptyRowContent(text = "Empty ${slotType.slotName.lowercase()} slot")
        else with(ModuleSlotContentRenderer) {
            // The spool-up and adaptation selectors only fill cyclesChoices, which opens the
            // dropdown below.
            content(module, slotGroup.slotCountOrNull, carousel, actions.togglePrimaryState, actions.toggleOverloadState,
                actions.toggleOnlineState, { cyclesChoices = spoolupCyclesChoices(module, actions) },
                { cyclesChoices = adaptationCyclesChoices(module, actions) })
        }
        // Dismissing the menu or picking an entry empties the list, which closes it.
        DropdownMenu(expanded = cyclesChoices.isNotEmpty(), onDismissRequest = { cyclesChoices = emptyList() }) {
            // Each entry runs its setter; a changed value is queued as its own undoable edit.
            for ((text, choose) in cyclesChoices)
                MenuItem(text, onCloseMenu = { cyclesChoices = emptyList() }, action = choose)
        }
    }
}

/**
 * The row picking a module for [slotGroup]: by name (the [carousel]'s items for an empty query) or
 * from the market tree. A module that [cannotFitReason] refuses is not added; the reason is shown.
 */
@Composable
fun GridScope.GridRowScope.ModuleSelector(
    slotGroup: ModuleSlotGroup,
    carousel: Carousel<ModuleType>?,
    cannotFitReason: (ModuleType) -> String?,
    addModule: (ModuleType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    // The suggestions depend on the rack's slot type, so the selector only offers modules of this
    // rack.
    val slotType = slotGroup.slotType
    val showError = LocalFitEditorShowError.current
    val autoSuggest = IxlavikContext.autoSuggest.moduleTypes(slotType)
    val suggestions = remember(autoSuggest, carousel) {
        // With a module fitted, an empty query lists its variations; an empty slot falls back to
        // plain auto-suggest.
        if (carousel == null) autoSuggest else autoSuggest.onEmptyQueryReturn { carousel.items }
    }
    SelectorRow(
        onSlotSelected = { moduleType: ModuleType ->
            val reason = cannotFitReason(moduleType)
            if (reason == null)
                addModule(moduleType)
            else {
                // A refused module ends editing, so the row returns to showing the current module.
                showError(reason)
                onEditingCancelled()
            }
        },
        onEditingCancelled = onEditingCancelled,
        autoSuggest = suggestions,
        nameOf = { it.name },
        marketGroups = shipEquipmentMarketGroups,
        itemFilter = { (it is ModuleType) && (it.slotType == slotType) },
        placeholder = "${slotType.slotName} slot module",
    )
}

/**
 * One row under a module row, for the group's loaded charge; the charge is applied to every module
 * of the group.
 */
@Composable
private fun GridScope.ChargeSlotRow(fit: Fit, slotGroup: ModuleSlotGroup) {
    // Charge rows are only added for groups that have a charge slot, so a representative module is
    // required here.
    val module = slotGroup.requireRepModule()
    val charge = module.loadedCharge
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val clipboard = LocalClipboard.current
    val eveData = IxlavikContext.eveData
    // All the charges this module type can load, sorted by name; they serve both the carousel and
    // the empty-query suggestions.
    val allCharges = remember(module.type) { eveData.chargesForModule(module.type).sortedBy { it.name } }
    // Called as setCharge(chargeType, flag); the carousel passes true and other callers pass
    // false.
    val setCharge = remember(fit, slotGroup, undoRedoQueue) { ChargeSelectionHandler(fit, slotGroup, undoRedoQueue) }
    // Unloading goes through setChargeAction with null, so when no module holds a charge no edit
    // is queued.
    val removeCharge = remember(fit, slotGroup, undoRedoQueue) {
        { undoRedoQueue.performAndAppendIfNotNull(setChargeAction(fit, slotGroup, null)) }
    }
    // The carousel runs over every charge the module can load, not only variations of one charge.
    val carousel = remember(charge?.type, allCharges) { charge?.type?.let { variationsCarousel(it, allCharges) } }
    val editPriceOverride = charge?.let { SlotContextAction.rememberEditPriceOverride(it.type) }
    // Rebuilt when the loaded charge changes, so the menu switches between its empty and loaded
    // forms.
    val contextActions = remember(slotGroup, charge, clipboard, editPriceOverride) {
        // Pasted charges that the module can't load count as unrecognized text.
        val paste = SlotContextAction.pasteFromClipboard(
            clipboard = clipboard,
            getItem = { text -> chargeFromClipboardText(this, text)?.takeIf { module.type.canLoadCharge(it) } },
            onItem = { chargeType -> setCharge(chargeType, false) },
        )
        // An empty charge slot offers only Paste.
        if (charge == null) listOf(paste)
        else listOfNotNull(
            SlotContextAction.showInfo(charge),
            SlotContextAction.separator,
            SlotContextAction.cutToClipboard(clipboard, removeCharge, charge::clipboardText),
            SlotContextAction.copyToClipboard(clipboard, charge::clipboardText),
            paste,
            SlotContextAction.separator,
            SlotContextAction.clear(removeCharge),
            SlotContextAction.addToCargo(undoRedoQueue, fit, charge.type),
            SlotContextAction.separator,
            editPriceOverride,
        )
    }
    // The row is tagged by the group's slot type and first slot, like its module row.
    SlotRow(
        modifier = Modifier.testTag(TestTags.FitEditor.chargeRow(slotGroup.slotType, slotGroup.firstSlotIndex)),
        modifierWhenNotEditing = if ((charge == null) || (carousel == null)) Modifier
        else Modifier.carouselShortcuts(carousel, charge.type) { setCharge(it, true) },
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            val autoSuggest = IxlavikContext.autoSuggest.chargeTypes(module.type)
            SelectorRow(
                onSlotSelected = { chargeType: ChargeType ->
                    setCharge(chargeType, false)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = remember(autoSuggest) { autoSuggest.onEmptyQueryReturn { allCharges } },
                nameOf = { it.name },
                placeholder = "Charge",
            )
        },
    ) {
        // No charge is loaded, or no carousel could be built for it.
        if ((charge == null) || (carousel == null)) {
            // "No charges" means the module type can load none at all, as opposed to simply having
            // none loaded.
            EmptyRowContent(text = if (allCharges.isEmpty()) "No charges" else "Empty charge slot")
        } else {
            cell(GridCols.TYPE_ICON) { TypeIconCellContent(charge) }
            // The name spans three columns, covering the columns a module row uses after its name.
            cell(GridCols.NAME, colSpan = 3) {
                CarouselSlotContent(
                    carousel = carousel,
                    itemType = charge.type,
                    modifier = Modifier.fillMaxWidth(),
                    options = singleTextOption { chargeSlotText(module.type, it, chargeAmount(module.type, it)) },
                )
            }
            // The effect is computed from the module and its loaded charge.
            cell(GridCols.EFFECT) { TextAndTooltipCell(rememberDisplayedChargeEffect(module)) }
            PriceCell(charge.type)
        }
    }
}

/**
 * The title of a rack's section, with the use of its slots (and hardpoints, or calibration).
 */
private fun rackTitle(fit: Fit, slotType: ModuleSlotType) = buildAnnotatedString {
    // Counts filled slots only; empty slots in the rack are not counted.
    val used = fit.modules.slotsInRack(slotType).count { it != null }
    append(slotType.slotName + " Slots")
    // With 3 of 7 slots filled, this appends "  3/7" after "<slotName> Slots".
    append("  $used/${fit.fitting.slots[slotType]}")
    when (slotType) {
        // High slots also report turret and launcher hardpoints in use, out of their totals.
        ModuleSlotType.HIGH -> {
            val turrets = fit.fitting.turretHardpoints
            val launchers = fit.fitting.launcherHardpoints
            append("  turrets ${turrets.used}/${turrets.total}, launchers ${launchers.used}/${launchers.total}")
        }
        // Rigs report calibration through asResourceText, so 350.0 of 400.0 reads "350/400".
        ModuleSlotType.RIG -> {
            val calibration = fit.fitting.calibration
            append("  calibration ${calibration.used.asResourceText()}/${calibration.total.asResourceText()}")
        }
        else -> {}
    }
}

/**
 * The section of one rack: a row per slot group, followed by its charge row if it has one.
 */
@Composable
fun GridScope.ModuleRackSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit, slotType: ModuleSlotType): Int {
    // Reads the grouping of this rack's slots, the same state the row actions check before moving
    // modules.
    val slotGroups = LocalModuleSlotGroupsState.current[slotType]
    // A rack with no slot groups adds no rows, not even a title, and reports 0 rows.
    if (slotGroups.isEmpty())
        return 0
    // The grid row index advances once per row added, so the rows of this section stay
    // consecutive.
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, rackTitle(fit, slotType))
    // Created once per rack and shared by all its rows, for adding slots to groups and removing
    // them.
    val rackActions = rememberRackSlotGroupingActions(fit, slotType)
    for (slotGroup in slotGroups) {
        // Keying by the group keeps each row's remembered state with its group when groups are
        // added, removed or reordered.
        key(slotGroup) {
            inRow(rowIndex++) { ModuleSlotRow(fit, slotGroup, rackActions) }
        }
        // Charge rows come right after their module row.
        if (slotGroup.hasChargeSlot()) {
            // "charge" is added to the key so the charge row doesn't share its module row's key.
            key(slotGroup, "charge") {
                inRow(rowIndex++) { ChargeSlotRow(fit, slotGroup) }
            }
        }
    }
    // The number of rows used, so the caller can place the next section. For example, a title plus
    // 3 groups, one of them with a charge row, gives 1 + 3 + 1 = 5.
    return rowIndex - firstRowIndex
}

/**
 * Shows an error of the fit editor (e.g. a module that can't be fitted) to the user.
 */
val LocalFitEditorShowError = androidx.compose.runtime.staticCompositionLocalOf<(String) -> Unit> { { } }
