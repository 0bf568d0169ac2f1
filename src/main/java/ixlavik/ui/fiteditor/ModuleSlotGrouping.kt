/*
 * Decides how each module rack of a fit is split into the slot groups the fit editor shows, and
 * keeps that split consistent as modules are fitted or removed and as the rack size changes.
 * moduleGrouping builds a starting list, merging high-slot weapons of the same type and loaded
 * charge into one multi-slot group when weapon grouping is on. The list-editing functions take the
 * current groups and return a new list sorted by each group's first slot index. Fitting a weapon
 * into a single slot can widen it into a group sized by the ship's free turret or launcher
 * hardpoints. Turning weapon grouping off is undoable: every rack's groups are first saved by slot
 * index so undo can rebuild them.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember

import eve.data.ModuleSlotType
import eve.data.types.ModuleType

import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.utils.UndoRedoAction

/**
 * Reading this local from a composition that has no provider for it throws with the message below
 * instead of falling back to a default state.
 */
internal val LocalModuleSlotGroupsState =
    compositionLocalOf<ModuleSlotGroupsState> {
        error("LocalModuleSlotGroupsState not provided")
    }

/**
 * Only flips the flag in both directions and restores no stored groups, unlike the ungroup action
 * built further down.
 */
val GroupWeaponsAction: UndoRedoAction<FitEditorUndoRedoContext> =
    object : UndoRedoAction<FitEditorUndoRedoContext> {
        override suspend fun perform(ctx: FitEditorUndoRedoContext) {
            ctx.moduleSlotGroupsState.groupWeapons = true
        }

        override suspend fun revert(ctx: FitEditorUndoRedoContext) {
            ctx.moduleSlotGroupsState.groupWeapons = false
        }
    }

/* Module slot group changes */

internal fun moduleGrouping(
    fit: Fit,
    slotType: ModuleSlotType,
    groupWeapons: Boolean,
): List<ModuleSlotGroup> {
    // Used only by the ungrouped path at the end; the grouped path takes its length from the
    // rack-limited slot list.
    val slotCount = fit.fitting.slots[slotType]

    if (slotType == ModuleSlotType.HIGH && groupWeapons) {
        val slots = fit.modules.slotsLimitedByRackSize(slotType)

        return slots
            .mapIndexed { index, module -> index to module }
            // Weapons of the same type and charge share a key; every other slot gets its own
            .groupBy { (index, module) ->
                when {
                    // Putting the index in the key makes it unique, so empty slots and non-weapon
                    // modules never merge with anything.
                    module == null || (!module.type.usesTurretHardpoint && !module.type.usesLauncherHardpoint) ->
                        Triple(index, null, null)

                    else -> Triple(null, module.type, module.loadedCharge?.type)
                }
            }.map { (key, entries) ->
                val indices = entries.map { (index, _) -> index }.sorted()
                when {
                    // A null first key element marks a weapon key, so even a lone weapon becomes a
                    // MultiModuleSlot with one index. Example: slots [A+X, empty, A+X, B] give
                    // Multi[0,2], Single 1, Multi[3].
                    key.first == null -> MultiModuleSlot(fit, slotType, indices)
                    else -> SingleModuleSlot(fit, slotType, indices.first())
                }
            }.sortedBy { it.slotIndices.first() }
    }

    // Ungrouped: one single group per slot, so indices 0 to slotCount-1.
    return (0..<slotCount).map { index -> SingleModuleSlot(fit, slotType, index) }
}

internal fun updatedSlotGroupWhenFittingModule(
    fit: Fit,
    moduleType: ModuleType,
    currentGroup: ModuleSlotGroup,
    groupWeapons: Boolean,
): ModuleSlotGroup {
    // Weapons with grouping on may widen a single slot. In every other case the result is a single
    // slot, and a multi group collapses to its first index.
    when {
        groupWeapons && (moduleType.usesLauncherHardpoint || moduleType.usesTurretHardpoint) -> {
            if (currentGroup !is SingleModuleSlot) {
                // Multi-modules keep their size when fitting
                return currentGroup
            }

            val targetSlotIndex = currentGroup.slotIndex
            // A module already in the target slot decides whether the group copies that module's
            // type across the rack or fills free slots.
            val currentModule = fit.modules.inSlot(moduleType.slotType, targetSlotIndex)
            val slots = fit.modules.slotsLimitedByRackSize(moduleType.slotType).toList()

            when {
                moduleType.usesTurretHardpoint ->
                    return groupModules(
                        currentGroup,
                        fit,
                        currentModule,
                        slots,
                        targetSlotIndex,
                        fit.ship.turretHardpoints.value.toInt(),
                    ) { it.usesTurretHardpoint }

                moduleType.usesLauncherHardpoint ->
                    return groupModules(
                        currentGroup,
                        fit,
                        currentModule,
                        slots,
                        targetSlotIndex,
                        fit.ship.launcherHardpoints.value.toInt(),
                    ) { it.usesLauncherHardpoint }

                else -> return currentGroup
            }
        }

        else ->
            return when (currentGroup) {
                is SingleModuleSlot -> currentGroup
                else -> SingleModuleSlot(fit, moduleType.slotType, currentGroup.firstSlotIndex)
            }
    }
}

/**
 * Returns the nearest empty slot after groupSlotIndex, else the nearest empty slot before it, else
 * null when the rack is full.
 */
internal fun findEmptySlotForAddingToGroup(
    fit: Fit,
    slotType: ModuleSlotType,
    groupSlotIndex: Int,
): Int? =
    addAnotherTargetIndex(fit.modules.slotsLimitedByRackSize(slotType).toList(), groupSlotIndex)

/**
 * The highest index in the group's list is the slot that gets cleared.
 */
internal fun slotToClearWhenRemovingFromGroup(slotGroup: MultiModuleSlot): Int =
    slotGroup.slotIndices.last()

/**
 * Unlike the adding path, this looks at all slots in the rack, not the rack-size-limited list, and
 * treats modules as matching by type alone.
 */
internal fun slotToClearWhenRemovingSameItem(
    fit: Fit,
    slotType: ModuleSlotType,
    slotIndex: Int,
): Int? =
    removeSameItemTargetIndex(
        fit.modules.slotsInRack(slotType).toList(),
        slotIndex,
    ) { m1, m2 ->
        m1.type == m2.type
    }

internal fun <T> addAnotherTargetIndex(
    slots: List<T?>,
    selectedIndex: Int,
): Int? {
    val slotIndices = slots.indices.toList()
    val emptySlotIndices = slotIndices.filter { slots[it] == null }

    // firstOrNull above the selection finds the nearest later slot, and lastOrNull below it finds
    // the nearest earlier one. Example: empties at [1,3] with selection 2 give 3; with selection 4
    // they give 3.
    return emptySlotIndices.firstOrNull { it > selectedIndex }
        ?: emptySlotIndices.lastOrNull { it < selectedIndex }
}

internal fun <T> removeSameItemTargetIndex(
    slots: List<T?>,
    selectedIndex: Int,
    isSameItem: (T, T) -> Boolean,
): Int? {
    val slotIndices = slots.indices.toList()
    // The selected slot must hold an item, or the !! throws.
    val selectedModule = slots[selectedIndex]!!

    val slotsWithModule =
        slotIndices.filter {
            val module = slots[it]
            module != null && isSameItem(module, selectedModule)
        }

    // The selected slot matches itself but is excluded by the strict comparisons. The earliest
    // match before it wins over any match after it, and after it the last one is taken. Example:
    // matches [0,2,4] with selection 2 give 0; with selection 0 they give 4.
    return slotsWithModule.firstOrNull { it < selectedIndex }
        ?: slotsWithModule.lastOrNull { it > selectedIndex }
}

internal fun assembleGroup(
    currentGrouping: List<ModuleSlotGroup>,
    newGroup: MultiModuleSlot,
): List<ModuleSlotGroup> {
    // Only single slots covered by the new group are dropped; other multi groups are kept even if
    // they overlap it.
    val result =
        currentGrouping
            .filterNot { it is SingleModuleSlot && newGroup.slotIndices.contains(it.slotIndex) }
            .toMutableList()

    result.add(newGroup)

    if (result.size > 1) {
        result.sortBy { it.slotIndices.first() }
    }

    return result
}

/**
 * Replaces the group with one single slot per index it covered, then re-sorts so those singles
 * fall into place.
 */
internal fun disbandGroup(
    fit: Fit,
    slotType: ModuleSlotType,
    currentGrouping: List<ModuleSlotGroup>,
    removedGroup: MultiModuleSlot,
): List<ModuleSlotGroup> {
    require(removedGroup in currentGrouping) { "Group to remove is not in current groups" }

    // Removes every element equal to removedGroup; the require above guarantees there is at least
    // one.
    val result = currentGrouping.filter { it != removedGroup }.toMutableList()

    removedGroup.slotIndices.forEach { slotIndex ->
        result.add(SingleModuleSlot(fit, slotType, slotIndex))
    }

    if (result.size > 1) {
        result.sortBy { it.slotIndices.first() }
    }

    return result
}

internal fun addSlot(
    group: MultiModuleSlot,
    slotIndex: Int,
    currentGrouping: List<ModuleSlotGroup>,
): List<ModuleSlotGroup> {
    require(group in currentGrouping) { "Group to add to is not in current groups" }

    // This is the same instance held in currentGrouping, so the caller's list sees the change too.
    group.addSlot(slotIndex)

    val result = mutableListOf<ModuleSlotGroup>()

    currentGrouping.forEach { existingGroup ->
        when {
            existingGroup == group -> result.add(group)
            // The single slot now absorbed by the group is dropped.
            existingGroup is SingleModuleSlot && existingGroup.slotIndex == slotIndex -> {}
            else -> result.add(existingGroup)
        }
    }

    if (result.size > 1) {
        result.sortBy { it.slotIndices.first() }
    }

    return result
}

internal fun removeSlot(
    group: MultiModuleSlot,
    slotIndex: Int,
    currentGrouping: List<ModuleSlotGroup>,
    fit: Fit,
    slotType: ModuleSlotType,
): List<ModuleSlotGroup> {
    require(group in currentGrouping) { "Group to remove from is not in current groups" }

    group.removeSlot(slotIndex)

    val result = mutableListOf<ModuleSlotGroup>()

    currentGrouping.forEach { existingGroup ->
        when {
            existingGroup == group -> {
                result.add(group)
                // The freed index returns as its own single slot, placed by the sort below.
                result.add(SingleModuleSlot(fit, slotType, slotIndex))
            }

            else -> result.add(existingGroup)
        }
    }

    if (result.size > 1) {
        result.sortBy { it.slotIndices.first() }
    }

    return result
}

/* Composable state */

@Composable
internal fun rememberSlotGroupsState(
    fit: Fit,
    savedState: FitEditorFitSavedState,
): ModuleSlotGroupsState {
    // The state is created once per fit instance; the loop below runs on every composition to
    // match each rack's groups to its displayed slot count.
    val state = remember(fit) { ModuleSlotGroupsState(fit, savedState) }

    MODULE_RACK_ORDER.indices.forEach { rackIndex ->
        val slotType = MODULE_RACK_ORDER[rackIndex]
        val slotGroups = state.get(rackIndex)
        val displayedSlotCount = fit.modules.relevantSlotCount(slotType)
        // The highest slot index covered by any group plus one, or 0 for an empty rack.
        val currentSlotCount = slotGroups.maxOfOrNull { it.slotIndices.max() + 1 } ?: 0

        when {
            // Example: groups cover 0..2 and five slots are shown, so Single 3 and Single 4 are
            // appended. They sort after every existing group because they lie past every covered
            // index. Otherwise only single slots past the count are dropped; multi groups stay.
            displayedSlotCount > currentSlotCount ->
                state.set(
                    rackIndex,
                    slotGroups +
                        (0..<(displayedSlotCount - currentSlotCount)).map { offset ->
                            SingleModuleSlot(fit, slotType, currentSlotCount + offset)
                        },
                )

            else ->
                state.set(
                    rackIndex,
                    slotGroups.filterNot { slotGroup ->
                        slotGroup is SingleModuleSlot && slotGroup.slotIndex >= displayedSlotCount
                    },
                )
        }
    }

    return state
}

/* State serialization */

private fun ModuleSlotGroup.toSavedSlotGroup(): SavedModuleSlotGroup =
    when (this) {
        is SingleModuleSlot -> SavedModuleSlotGroup.Single(slotIndex)
        is MultiModuleSlot -> SavedModuleSlotGroup.Multi(slotIndices.toList())
    }

private fun SavedModuleSlotGroup.toModuleSlotGroup(
    fit: Fit,
    slotType: ModuleSlotType,
): ModuleSlotGroup =
    when (this) {
        is SavedModuleSlotGroup.Single -> SingleModuleSlot(fit, slotType, slotIndex)
        is SavedModuleSlotGroup.Multi -> MultiModuleSlot(fit, slotType, slotIndices)
    }

/* Actions */

internal fun toggleGroupWeaponsAction(
    fit: Fit,
    slotGroupsState: ModuleSlotGroupsState,
): UndoRedoAction<FitEditorUndoRedoContext> =
    if (slotGroupsState.groupWeapons) {
        // The snapshot is taken when the action is built, so undo restores the groups as they were
        // at that moment.
        val groupsByRackIndex =
            MODULE_RACK_ORDER.indices.map { rackIndex ->
                slotGroupsState.get(rackIndex).map { it.toSavedSlotGroup() }
            }
        ungroupWeaponsAction(fit, groupsByRackIndex)
    } else {
        GroupWeaponsAction
    }

private fun ungroupWeaponsAction(
    fit: Fit,
    groupsByRackIndex: List<List<SavedModuleSlotGroup>>,
): UndoRedoAction<FitEditorUndoRedoContext> =
    object : UndoRedoAction<FitEditorUndoRedoContext> {
        override suspend fun perform(ctx: FitEditorUndoRedoContext) {
            ctx.moduleSlotGroupsState.groupWeapons = false
        }

        override suspend fun revert(ctx: FitEditorUndoRedoContext) {
            // The flag is set before the groups are written back. The saved groups are rebuilt
            // against the fit captured when the action was made.
            ctx.moduleSlotGroupsState.groupWeapons = true
            groupsByRackIndex.forEachIndexed { rackIndex, groups ->
                val slotType = MODULE_RACK_ORDER[rackIndex]
                ctx.moduleSlotGroupsState.set(rackIndex, groups.map { it.toModuleSlotGroup(fit, slotType) })
            }
        }
    }

/* Utilities */

private fun fittableSlotIndices(
    currentModule: Module?,
    slots: List<Module?>,
    targetSlotIndex: Int,
    limit: Int,
    countsTowardsLimit: (ModuleType) -> Boolean,
): List<Int> {
    when {
        // A hardpoint module already in the target slot: the group covers every slot holding that
        // same type, whatever the limit.
        currentModule != null && countsTowardsLimit(currentModule.type) ->
            return slots.indices.filter { slots[it]?.type == currentModule.type }

        else -> {
            val usedCount = slots.count { it != null && countsTowardsLimit(it.type) }
            // The hardpoints still free. Example: limit 3 with one turret fitted gives 2.
            val addLimit = limit - usedCount
            if (addLimit <= 0) return emptyList()

            // The target slot always comes first, even if it holds a module that does not use a
            // hardpoint.
            val result = mutableListOf(targetSlotIndex)

            if (result.size != addLimit) {
                // Fills forward with empty slots first. Example: slots [T, -, -, -], target 2 and
                // a limit of 2 give [2,3].
                for (index in (targetSlotIndex + 1)..slots.lastIndex) {
                    if (slots[index] == null) {
                        result.add(index)
                        if (result.size == addLimit) break
                    }
                }
            }

            if (result.size == addLimit) {
                return result
            }

            // Still short, so it takes empty slots below the target, nearest first. The list is
            // therefore not sorted, for example [3,2].
            for (index in (0..<targetSlotIndex).reversed()) {
                if (slots[index] == null) {
                    result.add(index)
                    if (result.size == addLimit) break
                }
            }

            return result
        }
    }
}

private fun groupModules(
    currentGroup: ModuleSlotGroup,
    fit: Fit,
    currentModule: Module?,
    slots: List<Module?>,
    targetSlotIndex: Int,
    limit: Int,
    countsTowardsLimit: (ModuleType) -> Boolean,
): ModuleSlotGroup {
    val indices =
        fittableSlotIndices(currentModule, slots, targetSlotIndex, limit, countsTowardsLimit)
    when {
        // With no hardpoint free, the slot stays as it was.
        indices.isEmpty() -> return currentGroup
        else -> return MultiModuleSlot(fit, currentGroup.slotType, indices)
    }
}
