/*
 * Builds the fit editor's drone, cargohold, booster and environment sections as rows of a grid.
 * Each section composable returns how many rows it placed, so the caller can start the next
 * section below it. Each section places a title row, then a row per item, then a trailing empty
 * row for adding an item. Every change goes to the editor's undo-redo queue as a FitEditingAction
 * whose perform and revert steps use values captured when the edit is built. Because of this, undo
 * restores the exact earlier state, not whatever the row shows later.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.input.KeyShortcut
import compose.input.PhysicalKey
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.EveItemType
import eve.data.types.BoosterType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import ixlavik.IxlavikContext
import ixlavik.TestTags
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Booster
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effectcolumn.rememberDisplayedBoosterEffect
import ixlavik.ui.fiteditor.effectcolumn.rememberDisplayedDroneEffect
import ixlavik.ui.widgets.SlotRow
import ixlavik.tournaments.areBoostersLegal
import ixlavik.tournaments.hasEnvironments
import ixlavik.utils.onEmptyQueryReturn

/**
 * The drone row's Toggle Active State action lists this shortcut, which is built from the Spacebar
 * and T keys.
 */
private val ToggleActive = KeyShortcut(PhysicalKey(Key.Spacebar)) + KeyShortcut(PhysicalKey(Key.T))
/**
 * Drone and cargo rows use this shortcut and RemoveOne for their Add One and Remove One actions,
 * which change an amount by one.
 */
val AddOne = KeyShortcut(PhysicalKey(Key.Plus)) + KeyShortcut(PhysicalKey(Key.Equals)) + KeyShortcut(PhysicalKey(Key.NumPadAdd))
val RemoveOne = KeyShortcut(PhysicalKey(Key.Minus)) + KeyShortcut(PhysicalKey(Key.NumPadSubtract))

/**
 * How many drones of a type a new drone group gets.
 */
internal const val DefaultDroneGroupSize = 5

/**
 * The edit that puts a group of [size] drones of [droneType] at [index] of [fit]'s drones,
 * replacing the group there, if any.
 */
private fun replaceDroneGroupAction(fit: Fit, index: Int, droneType: DroneType, size: Int, activeState: Boolean?): FitEditingAction {
    // For the trailing empty row, index equals the group count and this is null, so the
    // replacement records no removed group and only adds one.
    val current = fit.drones.all.getOrNull(index)
    return DroneGroupReplacement(
        fit = fit,
        removed = current?.let { DroneGroupInfo(index, it.type, it.size, it.active) },
        added = DroneGroupInfo(index, droneType, size, activeState),
    )
}

/**
 * Actions are remembered per fit, index and queue. Each lambda looks the group up again through
 * group() when it runs, so it acts on the current group at that index rather than one captured at
 * composition.
 */
@Composable
private fun rememberDroneSlotActions(fit: Fit, index: Int): DroneSlotActions {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    return remember(fit, index, undoRedoQueue) {
        fun group() = fit.drones.all.getOrNull(index)
        fun setActive(active: Boolean) {
            val group = group() ?: return
            // Skipping an unchanged state keeps a no-op step out of the undo history.
            if (group.active != active)
                undoRedoQueue.performAndAppend(fitEdit(
                    perform = { fit.drones.all[index].setActive(active) },
                    revert = { fit.drones.all[index].setActive(!active) },
                ))
        }
        // With preserveActiveState false, or on an empty slot, the active state passed on is null.
        // replaceDroneAction only builds the edit without queueing it. canAddAmount requires the
        // resulting size to be at least 1; for example, size 1 with amount -1 gives 0, so it is
        // false.
        DroneSlotActions(
            fit = { droneType, amount, preserveActiveState, triggerCarouselAnimation ->
                val activeState = if (preserveActiveState) group()?.active else null
                undoRedoQueue.performAndAppend(
                    withDesktopCarouselAnimation(replaceDroneGroupAction(fit, index, droneType, amount, activeState), triggerCarouselAnimation)
                )
            },
            replaceDroneAction = { droneType ->
                replaceDroneGroupAction(fit, index, droneType, group()?.size ?: DefaultDroneGroupSize, group()?.active)
            },
            clear = {
                val group = group() ?: return@DroneSlotActions
                undoRedoQueue.performAndAppend(DroneGroupReplacement(fit, DroneGroupInfo(index, group.type, group.size, group.active), null))
            },
            setActive = ::setActive,
            toggleActive = { group()?.let { setActive(!it.active) } },
            canAddAmount = { amount -> (group()?.size ?: 0) + amount >= 1 },
            addAmount = { amount ->
                val group = group()
                if ((group != null) && (group.size + amount >= 1)) {
                    // The size is read once here, so revert restores it exactly. For example, size
                    // 5 plus 1 performs setSize(6) and reverts with setSize(5).
                    val size = group.size
                    undoRedoQueue.performAndAppend(fitEdit(
                        perform = { fit.drones.all[index].setSize(size + amount) },
                        revert = { fit.drones.all[index].setSize(size) },
                    ))
                }
            },
        )
    }
}

/**
 * A null droneGroup makes this the trailing empty row. The carousel is remembered per drone type
 * and built from all drone types, so it is null exactly when there is no group.
 */
@Composable
private fun GridScope.DroneSlotRow(fit: Fit, index: Int, droneGroup: DroneGroup?) {
    val actions = rememberDroneSlotActions(fit, index)
    val clipboard = LocalClipboard.current
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val eveData = IxlavikContext.eveData
    val carousel = remember(droneGroup?.type) { droneGroup?.type?.let { variationsCarousel(it, eveData.droneTypes) } }
    val showError = LocalFitEditorShowError.current
    // Fetches items that must be looked up remotely and reports failures through showError.
    val retrieveItem = rememberRemoteItemRetrieval<Pair<DroneType, Int?>>(showError)
    val editPriceOverride = droneGroup?.let { SlotContextAction.rememberEditPriceOverride(it.type) }
    val contextActions = remember(droneGroup, actions, clipboard, retrieveItem, editPriceOverride) {
        // A clipboard entry without an amount gets a group of DefaultDroneGroupSize, which is 5. A
        // pasted group never keeps the previous active state.
        val onItem = { (droneType, amount): Pair<DroneType, Int?> ->
            actions.fitDroneGroup(droneType, amount ?: DefaultDroneGroupSize, preserveActiveState = false)
        }
        // getItem parses the clipboard text as a drone group. onNoItem is only the fallback when
        // that parse finds nothing.
        val paste = SlotContextAction.pasteFromClipboard(
            clipboard = clipboard,
            getItem = { text -> droneGroupFromClipboardText(this, text) },
            onItem = onItem,
            // An in-game item link names a mutated drone, fetched from the game's web API
            onNoItem = { text -> with(eveData) { dynamicDroneFromClipboardText(text) }?.let { retrieveItem(it, onItem) } },
        )
        // The empty row offers only Paste. listOfNotNull drops editPriceOverride when it is null.
        if (droneGroup == null) listOf(paste)
        else listOfNotNull(
            SlotContextAction.showInfo(droneGroup),
            SlotContextAction.separator,
            SlotContextAction.cutToClipboard(clipboard, actions.clear, droneGroup::clipboardText),
            SlotContextAction.copyToClipboard(clipboard, droneGroup::clipboardText),
            paste,
            SlotContextAction.separator,
            SlotContextAction.clear(actions.clear),
            SlotContextAction("Toggle Active State", null, listOf(ToggleActive), actions.toggleActive),
            SlotContextAction("Add One", { Icons.PlusOne() }, listOf(AddOne)) { actions.addAmount(1) },
            SlotContextAction("Remove One", { Icons.MinusOne() }, listOf(RemoveOne)) { actions.addAmount(-1) },
            SlotContextAction.separator,
            SlotContextAction.addToCargo(undoRedoQueue, fit, droneGroup.type),
            SlotContextAction.separator,
            editPriceOverride,
        )
    }
    // Carousel shortcuts are attached only to a filled row that has a carousel. Stepping through
    // variations keeps the group's size and active state and asks for the slide animation.
    SlotRow(
        modifier = Modifier.testTag(if (droneGroup == null) TestTags.FitEditor.emptyRow("drone") else TestTags.FitEditor.droneRow(index)),
        modifierWhenNotEditing = if ((droneGroup == null) || (carousel == null)) Modifier
        else Modifier.carouselShortcuts(carousel, droneGroup.type) {
            actions.fitDroneGroup(it, droneGroup.size, preserveActiveState = true, triggerCarouselAnimation = true)
        },
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            val autoSuggest = IxlavikContext.autoSuggest.droneTypes
            SelectorRow(
                onSlotSelected = { droneType: DroneType ->
                    actions.fitDroneGroup(droneType, droneGroup?.size ?: DefaultDroneGroupSize, preserveActiveState = droneGroup != null)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = if (carousel == null) autoSuggest else remember(carousel) { autoSuggest.onEmptyQueryReturn { carousel.items } },
                nameOf = { it.name },
                marketGroups = shipEquipmentMarketGroups,
                itemFilter = { it is DroneType },
                placeholder = "Drone name",
            )
        },
    ) {
        // Because the carousel is null only without a group, this branch is the trailing empty
        // row.
        if ((droneGroup == null) || (carousel == null)) {
            ComposableSingletonsDrones.emptyDroneRowContent(this)
        } else {
            cell(GridCols.STATE_ICON) {
                // A press on the state icon toggles the group through toggleActive, which adds an
                // undoable edit.
                Icons.ItemEnabledState(
                    enabled = droneGroup.active,
                    modifier = Modifier.onMousePress(consume = true) { actions.toggleActive() },
                )
            }
            cell(GridCols.TYPE_ICON) { TypeIconCellContent(droneGroup) }
            // The name spans three columns, leaving the range and effect cells their own columns.
            // The cargo row's name spans four and has neither of those cells.
            cell(GridCols.NAME, colSpan = 3) {
                CarouselSlotContent(
                    carousel = carousel,
                    itemType = droneGroup.type,
                    modifier = Modifier.fillMaxWidth(),
                    options = singleTextOption { "${droneGroup.size}x ${it.name}" },
                )
            }
            cell(GridCols.RANGE) { TextAndTooltipCell(rememberDisplayedDroneRange(droneGroup)) }
            cell(GridCols.EFFECT) { TextAndTooltipCell(rememberDisplayedDroneEffect(droneGroup)) }
            PriceCell(droneGroup.type)
        }
    }
}

@Composable
fun GridScope.DronesSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // The section is hidden only when the hull can't fit drones and has none. Groups already
    // present keep the section visible.
    if (!fit.drones.canFitDrones && fit.drones.all.isEmpty())
        return 0
    var rowIndex = firstRowIndex
    // The row count is the title, plus one row per group, plus the empty row. For example, 2
    // groups use 4 rows.
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Drones"))
    val droneGroups = fit.drones.all
    // Keying by the group object ties each row's remembered state to its group. After a removal
    // shifts indexes, a row does not inherit another group's state.
    for ((index, droneGroup) in droneGroups.withIndex()) key(droneGroup) {
        inRow(rowIndex++) { DroneSlotRow(fit, index, droneGroup) }
    }
    // Passing the group count as index lets replaceDroneGroupAction treat a choice here as a new
    // group appended at the end.
    inRow(rowIndex++) { DroneSlotRow(fit, droneGroups.size, null) }
    return rowIndex - firstRowIndex
}

/**
 * The edit that adds [amount] of [itemType] to [fit]'s cargohold: to the item of that type already
 * there, or as a new item.
 */
fun addCargoItemAction(fit: Fit, itemType: EveItemType, amount: Int): FitEditingAction {
    // If an item of the same type exists, the amount is merged into it. For example, with 10
    // present, adding 5 sets 15, and revert sets 10 again.
    val existingIndex = fit.cargohold.contents.indexOfFirst { it.type == itemType }
    return if (existingIndex >= 0) {
        val previous = fit.cargohold.contents[existingIndex].amount
        fitEdit(
            perform = { fit.cargohold.contents[existingIndex].setAmount(previous + amount) },
            revert = { fit.cargohold.contents[existingIndex].setAmount(previous) },
        )
    } else {
        // The new item goes at the current end. Revert removes whatever item sits at that index
        // when it runs.
        val index = fit.cargohold.contents.size
        fitEdit(
            perform = { fit.addCargoItem(itemType, amount, index) },
            revert = { fit.removeCargoItem(fit.cargohold.contents[index]) },
        )
    }
}

/**
 * The edit that moves the cargo item at [index] of [fit]'s cargohold to [targetIndex]; its row is
 * selected.
 */
private fun moveCargoItemAction(fit: Fit, index: Int, targetIndex: Int) = object : FitEditingAction() {
    // Revert moves the item back from targetIndex to index, undoing exactly this move.
    override fun FittingEngine.ModificationScope.performEdit() = fit.cargohold.contents[index].moveTo(targetIndex)
    override fun FittingEngine.ModificationScope.revertEdit() = fit.cargohold.contents[targetIndex].moveTo(index)
    // After the move, the target row is selected, so a repeated Move Up keeps following the item;
    // for example, moving from 3 selects row 2. Only perform is overridden, so undo does not
    // change the selection, and nothing is selected when selectionModel is null.
    override suspend fun perform(ctx: FitEditorUndoRedoContext) {
        super.perform(ctx)
        ctx.selectionModel?.selectCargoSlot(targetIndex)
    }
}

/**
 * The edit that puts [itemType] in place of the cargo item at [index] of [fit]'s cargohold, in the
 * same amount.
 */
private fun replaceCargoItemAction(fit: Fit, index: Int, itemType: EveItemType): FitEditingAction {
    // The type and amount are captured now. Removing and re-adding at the same index keeps the
    // item's position and carries the amount over to the new type.
    val replaced = fit.cargohold.contents[index]
    val type = replaced.type
    val amount = replaced.amount
    return fitEdit(
        perform = {
            fit.removeCargoItem(fit.cargohold.contents[index])
            fit.addCargoItem(itemType, amount, index)
        },
        revert = {
            fit.removeCargoItem(fit.cargohold.contents[index])
            fit.addCargoItem(type, amount, index)
        },
    )
}

/**
 * An index equal to the item count makes this the trailing empty row, with a null cargoItem.
 */
@Composable
private fun GridScope.CargoSlotRow(fit: Fit, index: Int) {
    val cargoItem = fit.cargohold.contents.getOrNull(index)
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val clipboard = LocalClipboard.current
    val count = fit.cargohold.contents.size
    val editPriceOverride = cargoItem?.let { SlotContextAction.rememberEditPriceOverride(it.type) }
    // The amount and count are keys because the actions capture them. Without them, changeAmount
    // and the Move Up and Move Down bounds would use stale values.
    val contextActions = remember(fit, index, count, cargoItem, cargoItem?.amount, clipboard, undoRedoQueue, editPriceOverride) {
        val paste = SlotContextAction.pasteFromClipboard(
            clipboard = clipboard,
            getItem = { text -> cargoItemFromClipboardText(this, text) },
            onItem = { (itemType, amount) -> undoRedoQueue.performAndAppend(addCargoItemAction(fit, itemType, amount ?: 1)) },
        )
        if (cargoItem == null) listOf(paste)
        else {
            val type = cargoItem.type
            val amount = cargoItem.amount
            // Revert re-adds the captured type and amount at the same index.
            val remove = {
                undoRedoQueue.performAndAppend(fitEdit(
                    perform = { fit.removeCargoItem(fit.cargohold.contents[index]) },
                    revert = { fit.addCargoItem(type, amount, index) },
                ))
            }
            // Amounts never drop below 1; for example, amount 1 with delta -1 is ignored. Clear is
            // the way to remove the item.
            fun changeAmount(delta: Int) {
                if (amount + delta < 1) return
                undoRedoQueue.performAndAppend(fitEdit(
                    perform = { fit.cargohold.contents[index].setAmount(amount + delta) },
                    revert = { fit.cargohold.contents[index].setAmount(amount) },
                ))
            }
            listOfNotNull(
                SlotContextAction.showInfo(cargoItem),
                SlotContextAction.separator,
                SlotContextAction.cutToClipboard(clipboard, remove, cargoItem::clipboardText),
                SlotContextAction.copyToClipboard(clipboard, cargoItem::clipboardText),
                paste,
                SlotContextAction.separator,
                SlotContextAction.clear(remove),
                SlotContextAction("Add One", { Icons.PlusOne() }, listOf(AddOne)) { changeAmount(1) },
                SlotContextAction("Remove One", { Icons.MinusOne() }, listOf(RemoveOne)) { changeAmount(-1) },
                SlotContextAction("Move Up", ComposableSingletonsFitEditor.moveUpIcon) {
                    // takeIf leaves out Move Up on the first row and Move Down on the last, and
                    // listOfNotNull then drops them.
                    undoRedoQueue.performAndAppend(moveCargoItemAction(fit, index, index - 1))
                }.takeIf { index > 0 },
                SlotContextAction("Move Down", ComposableSingletonsFitEditor.moveDownIcon) {
                    undoRedoQueue.performAndAppend(moveCargoItemAction(fit, index, index + 1))
                }.takeIf { index < count - 1 },
                SlotContextAction.separator,
                editPriceOverride,
            )
        }
    }
    // Choosing an item in the empty row adds one unit of it. On a filled row, the choice replaces
    // the item and keeps its amount and position.
    SlotRow(
        modifier = Modifier.testTag(if (cargoItem == null) TestTags.FitEditor.emptyRow("cargo") else TestTags.FitEditor.cargoRow(index)),
        contextActions = contextActions,
        editedRowContent = { onEditingCompleted ->
            SelectorRow(
                onSlotSelected = { itemType: EveItemType ->
                    undoRedoQueue.performAndAppend(
                        if (cargoItem == null) addCargoItemAction(fit, itemType, 1)
                        else replaceCargoItemAction(fit, index, itemType)
                    )
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = IxlavikContext.autoSuggest.cargoItemTypes,
                nameOf = { it.name },
                placeholder = "Item name",
            )
        },
    ) {
        if (cargoItem == null) {
            ComposableSingletonsCargohold.emptyCargoRowContent(this)
        } else {
            cell(GridCols.TYPE_ICON) { TypeIconCellContent(cargoItem.type) }
            cell(GridCols.NAME, colSpan = 4) { Text("${cargoItem.amount}x ${cargoItem.type.name}", maxLines = 1) }
            PriceCell(cargoItem.type)
        }
    }
}

@Composable
fun GridScope.CargoholdSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // A hull without cargo capacity shows no cargohold section.
    if (fit.cargohold.capacity.total <= 0.0)
        return 0
    var rowIndex = firstRowIndex
    val capacity = fit.cargohold.capacity
    // Used and total volume are shown with one decimal in the default locale; for example, 3.14159
    // becomes 3.1.
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Cargohold  ${"%.1f".format(capacity.used)}/${"%.1f".format(capacity.total)} m³"))
    val count = fit.cargohold.contents.size
    // The range 0..count is inclusive, so there are count+1 rows. The last row has a null key and
    // an empty slot.
    for (index in 0..count) key(fit.cargohold.contents.getOrNull(index)) {
        inRow(rowIndex++) { CargoSlotRow(fit, index) }
    }
    return rowIndex - firstRowIndex
}

/**
 * The section of a list of simple items (boosters, environments): a row per item, which can be
 * cleared and toggled, and an empty row to add one.
 */
@Composable
private fun <T : EveItemType> GridScope.SimpleItemSection(
    firstRowIndex: Int,
    isFirst: Boolean,
    title: String,
    testTagPrefix: String,
    itemTypes: List<T>,
    enabledStates: List<Boolean>,
    autoSuggest: suspend (String) -> List<T>?,
    placeholder: String,
    add: (T) -> Unit,
    remove: (Int) -> Unit,
    toggleEnabled: (Int) -> Unit,
    emptyRowContent: @Composable GridScope.GridRowScope.() -> Unit,
    moreContextActions: (Int) -> List<SlotContextAction> = { emptyList() },
    effectCell: @Composable GridScope.GridRowScope.(Int) -> Unit = {},
): Int {
    // enabledStates must be parallel to itemTypes. remove and toggleEnabled receive the same list
    // index used for both.
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString(title))
    // These rows are not keyed, so row state follows position rather than the item.
    for ((index, itemType) in itemTypes.withIndex()) inRow(rowIndex++) {
        val clipboard = LocalClipboard.current
        SlotRow(
            modifier = Modifier.testTag("$testTagPrefix-row-$index"),
            contextActions = remember(itemType, index, clipboard) {
                listOf(
                    SlotContextAction.copyToClipboard(clipboard) { itemType.name },
                    SlotContextAction.separator,
                    SlotContextAction.clear { remove(index) },
                    SlotContextAction.toggleEnabledState { toggleEnabled(index) },
                )
            } + moreContextActions(index),
            editedRowContent = null,
        ) {
            cell(GridCols.STATE_ICON) {
                Icons.ItemEnabledState(
                    enabled = enabledStates[index],
                    modifier = Modifier.onMousePress(consume = true) { toggleEnabled(index) },
                )
            }
            cell(GridCols.TYPE_ICON) { TypeIconCellContent(itemType) }
            cell(GridCols.NAME, colSpan = 4) { Text(itemType.name, maxLines = 1) }
            effectCell(index)
            PriceCell(itemType)
        }
    }
    // The trailing row's selector calls add and then ends editing. Cancelling ends editing without
    // an edit.
    inRow(rowIndex++) {
        SlotRow(
            modifier = Modifier.testTag(TestTags.FitEditor.emptyRow(testTagPrefix)),
            editedRowContent = { onEditingCompleted ->
                SelectorRow(
                    onSlotSelected = { item: T ->
                        add(item)
                        onEditingCompleted()
                    },
                    onEditingCancelled = onEditingCompleted,
                    autoSuggest = autoSuggest,
                    nameOf = { it.name },
                    placeholder = placeholder,
                )
            },
            slotContent = emptyRowContent,
        )
    }
    return rowIndex - firstRowIndex
}

@Composable
fun GridScope.BoostersSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // The section is hidden when the active tournament rules forbid boosters and none are fitted.
    // Fitted boosters keep it visible.
    if (!IxlavikContext.tournaments.activeRules.areBoostersLegal && fit.boosters.fitted.isEmpty())
        return 0
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val boosters = fit.boosters.fitted
    // add fits a booster into its slot, replacing the booster there; revert clears the slot and
    // refits the replaced type, if any. remove and toggleEnabled resolve the list index to the
    // booster's slot before queueing, so the edit acts on that slot however the list changes
    // later.
    return SimpleItemSection(
        firstRowIndex, isFirst, "Boosters", "booster",
        itemTypes = boosters.map { it.type },
        enabledStates = boosters.map { it.enabled },
        autoSuggest = IxlavikContext.autoSuggest.boosterTypes,
        placeholder = "Booster name",
        add = { boosterType: BoosterType ->
            val replaced = fit.boosters.inSlot(boosterType.slotIndex)?.type
            undoRedoQueue.performAndAppend(fitEdit(
                perform = { fit.fitBooster(boosterType) },
                revert = {
                    fit.removeBooster(boosterType.slotIndex)
                    replaced?.let { fit.fitBooster(it) }
                },
            ))
        },
        remove = { index ->
            val booster = boosters[index]
            val type = booster.type
            undoRedoQueue.performAndAppend(fitEdit(
                perform = { fit.removeBooster(type.slotIndex) },
                revert = { fit.fitBooster(type) },
            ))
        },
        toggleEnabled = { index ->
            val slotIndex = boosters[index].type.slotIndex
            val enabled = boosters[index].enabled
            undoRedoQueue.performAndAppend(fitEdit(
                perform = { fit.boosters.inSlot(slotIndex)!!.setEnabled(!enabled) },
                revert = { fit.boosters.inSlot(slotIndex)!!.setEnabled(enabled) },
            ))
        },
        emptyRowContent = ComposableSingletonsBoosters.emptyBoosterRowContent,
        moreContextActions = { index -> boosterSideEffectActions(fit, boosters[index], undoRedoQueue) },
        effectCell = { index -> cell(GridCols.EFFECT) { TextAndTooltipCell(rememberDisplayedBoosterEffect(boosters[index])) } },
    )
}

/**
 * The context actions toggling each side effect of [booster] (checked when active), and all of them
 * at once; each change is undoable.
 */
private fun boosterSideEffectActions(fit: Fit, booster: Booster, undoRedoQueue: FitEditorUndoRedoQueue): List<SlotContextAction> {
    // A booster without side effects adds no entries, not even the separator.
    val sideEffects = booster.type.sideEffects
    if (sideEffects.isEmpty())
        return emptyList()
    val singletons = ComposableSingletonsBoosters
    // Only side effects whose state differs from the wanted one become edits, grouped into one
    // undo step. When none differ, fitEditsTogether gives null and nothing is queued.
    fun setActive(changed: List<BoosterType.SideEffect>, active: Boolean) = undoRedoQueue.performAndAppendIfNotNull(
        fitEditsTogether(changed.filter { booster.isSideEffectActive(it) != active }.map {
            SetSideEffectState(fit, booster.type.slotIndex, it, !active, active)
        })
    )
    return listOf(SlotContextAction.separator) + sideEffects.map { sideEffect ->
        val isActive = booster.isSideEffectActive(sideEffect)
        // The check icon marks an active side effect, and choosing the entry flips it.
        SlotContextAction(sideEffect.penalizedAttribute.displayName, singletons.checkIcon.takeIf { isActive }) {
            setActive(listOf(sideEffect), !isActive)
        }
    } + listOf(
        SlotContextAction("Enable All Side Effects", singletons.enableAllIcon) { setActive(sideEffects, true) },
        SlotContextAction("Disable All Side Effects", singletons.disableAllIcon) { setActive(sideEffects, false) },
    )
}

@Composable
fun GridScope.EnvironmentsSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // The section is hidden when the tournament rules have no environments and the fit has none.
    if (!IxlavikContext.tournaments.activeRules.hasEnvironments && fit.environments.isEmpty())
        return 0
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val environments = fit.environments
    // New environments are appended at the current end, and revert removes the one at that index.
    // Removal captures the type, so revert reinserts it at the same index. Toggling captures the
    // enabled state once, so revert sets it back exactly.
    return SimpleItemSection(
        firstRowIndex, isFirst, "Environment", "environment",
        itemTypes = environments.map { it.type },
        enabledStates = environments.map { it.enabled },
        autoSuggest = IxlavikContext.autoSuggest.environmentTypes,
        placeholder = "Environment name",
        add = { environmentType: EnvironmentType ->
            val index = environments.size
            undoRedoQueue.performAndAppend(fitEdit(
                perform = { fit.addEnvironment(environmentType, index) },
                revert = { fit.removeEnvironment(fit.environments[index]) },
            ))
        },
        remove = { index ->
            val type = environments[index].type
            undoRedoQueue.performAndAppend(fitEdit(
                perform = { fit.removeEnvironment(fit.environments[index]) },
                revert = { fit.addEnvironment(type, index) },
            ))
        },
        toggleEnabled = { index ->
            val enabled = environments[index].enabled
            undoRedoQueue.performAndAppend(fitEdit(
                perform = { fit.environments[index].setEnabled(!enabled) },
                revert = { fit.environments[index].setEnabled(enabled) },
            ))
        },
        emptyRowContent = emptyEnvironmentRowContent,
    )
}
