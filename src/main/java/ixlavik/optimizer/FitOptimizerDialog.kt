/*
 * Shows the fit optimizer's options and runs the search they describe. The choice of goal and the
 * other options are read from and written back to the persisted optimizer settings, while the
 * change allowed in each slot lives only in the dialog. Confirming builds an OptimizationConfig
 * and runs optimizeFit on a background dispatcher, with progress and cancellation crossing threads
 * through a snapshot write and an AtomicBoolean. Three states drive what is visible: showOptions,
 * progress for a running search, and message for its outcome or an error. A better result is
 * applied through the undo queue before the dialog closes.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eve.data.EveData
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.types.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditorUndoRedoQueue
import ixlavik.ui.fiteditor.fitEditingAction
import ixlavik.ui.widgets.ActionInProgressDialog
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.InfoDialog
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.IskTextField
import ixlavik.utils.OutlinedDropdownField
import ixlavik.utils.TextDropdownField
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The goals the user can pick from, by category; the combined goals are scaled to [fit].
 */
private fun goalCategories(fit: Fit): List<OptimizationGoalCategory> = with(OptimizationGoal) {
    // Each combined category gets four goals, in the order (false, false), (false, true), (true,
    // false), (true, true) of (EHP flag, lowest).
    val bools = listOf(false, true)
    listOf(
        OptimizationGoalCategory("EHP", TotalEhp, ShieldEhp, ArmorEhp),
        OptimizationGoalCategory("Shield resistance", LowestShieldResistance, ShieldResistanceFactor),
        OptimizationGoalCategory("Armor resistance", LowestArmorResistance, ArmorResistanceFactor),
        OptimizationGoalCategory("EHP & shield resistance",
            bools.flatMap { shieldEhp -> bools.map { lowest -> ehpAndShieldResistance(fit, lowest, shieldEhp) } }),
        OptimizationGoalCategory("EHP & armor resistance",
            bools.flatMap { armorEhp -> bools.map { lowest -> ehpAndArmorResistance(fit, lowest, armorEhp) } }),
    )
}

/** Whether the module is a reactive armor hardener (it adapts its resistances to the damage). */
private fun EveData.isReactiveArmorHardener(moduleType: ModuleType): Boolean =
    attributes["resistanceShiftAmount"]?.let { moduleType.attributeValues.has(it) } == true

/**
 * The "Optimize Fit" dialog: the goal (and its balance, for combined goals), whether active
 * modules and a reactive armor hardener may be used, a price limit, and the change allowed in each
 * slot. The search runs in the background once the dialog has closed, showing its progress; a
 * better fit found is applied as one undoable edit.
 */
@Composable
fun FitOptimizerDialog(fit: Fit, undoRedoQueue: FitEditorUndoRedoQueue, onDismiss: () -> Unit) {
    val settings = IxlavikContext.settings.fitOptimizer
    val categories = remember(fit) { goalCategories(fit) }
    // Saved goal names have the form "category: goal". The ": " in the prefix keeps "EHP & armor
    // resistance: …" from matching the "EHP" category. With no match, the first category is used.
    var category by remember {
        mutableStateOf(categories.find { settings.goalName.value?.startsWith("${it.name}: ") == true } ?: categories.first())
    }
    // The goal must match its full saved name within the chosen category, otherwise the category's
    // first goal is used.
    var goal by remember {
        mutableStateOf(category.goals.find { "${category.name}: ${it.name}" == settings.goalName.value } ?: category.goals.first())
    }
    // One entry per slot index of each slot type. For example, a fit with 3 high slots gets HIGH
    // 0, 1 and 2.
    val slots = remember(fit) {
        ModuleSlotType.entries.flatMap { slotType -> List(fit.fitting.slots[slotType]) { ModuleSlot(slotType, it) } }
    }
    val slotChanges = remember(fit) {
        // By default, empty slots may take any module and filled slots only modules of the same
        // group. A null value means Keep, and such slots are left out of the config.
        mutableStateMapOf<ModuleSlot, AllowedSlotChange?>().apply {
            for (slot in slots)
                put(slot, if (fit.modules.inSlot(slot) == null) AllowedSlotChange.AnyModule else AllowedSlotChange.SameGroup)
        }
    }
    var showOptions by remember { mutableStateOf(true) }
    // Non-null while a search runs, from 0 to 1. It also tells the options' onDismiss not to close
    // the whole dialog.
    var progress: Double? by remember { mutableStateOf(null) }
    var message: String? by remember { mutableStateOf(null) }
    // Read by the background search through isCancelled and set by the progress dialog's stop
    // button.
    val cancelled = remember { AtomicBoolean(false) }
    val coroutineScope = rememberCoroutineScope()

    fun optimize() {
        val eveData = IxlavikContext.eveData
        val includeActive = settings.includeActiveModules.value
        val includeRah = settings.includeReactiveArmorHardener.value
        val filter = goal.moduleFilter
        // Both exclusions apply only when the goal offers that choice. With
        // activeModulesInclusionChoice true and the checkbox off, activable modules are left out
        // of the new modules.
        val newModules = eveData.moduleTypes.filter { type ->
            ((filter == null) || with(eveData) { filter(type) }) &&
                    (includeActive || !goal.activeModulesInclusionChoice || !type.isActivable) &&
                    (includeRah || !goal.rahInclusionChoice || !eveData.isReactiveArmorHardener(type))
        }
        val priceLimit = settings.priceLimit.value
        val prices = IxlavikContext.eveItemPrices
        // A price limit needs prices, so the search does not start without them.
        if ((priceLimit != null) && (prices == null)) {
            message = "Item prices are not available yet; try again later, or remove the price limit."
            return
        }
        // Every module type counts as fittable, but only the filtered types may be newly placed.
        // prices is non-null here whenever priceLimit is, because of the check above.
        val config = OptimizationConfig(
            score = goal,
            fittableModules = eveData.moduleTypes,
            fittableNewModules = newModules,
            allowedSlotChanges = slots.mapNotNull { slot -> slotChanges[slot]?.let { slot to it } },
            pricesAndLimit = priceLimit?.let { prices!! to it },
        )
        val tempRange = goal.defaultTempRange(fit)
        // Cleared before each run, so a stop from an earlier run does not cancel this one. Setting
        // progress to 0 opens the progress dialog.
        cancelled.set(false)
        progress = 0.0
        coroutineScope.launch {
            // An IllegalArgumentException from the search is shown as the message and yields no
            // result. The finally clears progress in every outcome, which closes the progress
            // dialog.
            val result = try {
                withContext(Dispatchers.Default) {
                    // The search runs in a snapshot it discards, so the progress is set in the global one
                    optimizeFit(fit, config, tempRange, onProgress = { Snapshot.global { progress = it } }, isCancelled = cancelled::get)
                }
            } catch (e: IllegalArgumentException) {
                message = e.message
                null
            } finally {
                progress = null
            }
            if (result == null)
                return@launch
            // Compares the result with the fit's current modules. If the search reports no
            // improvement, or nothing would change, only a message is shown.
            val replacement = ModulesReplacement(fit, result.modules)
            if (!result.isImprovement || replacement.isEmpty) {
                message = "No better fit was found."
                return@launch
            }
            // The whole replacement becomes one entry in the undo queue, so a single undo restores
            // the previous modules.
            undoRedoQueue.performAndAppend(fitEditingAction(replacement::perform, replacement::revert))
            onDismiss()
        }
    }

    // Optimize is enabled only while at least one slot is not set to Keep.
    if (showOptions) InnerDialog(
        title = "Optimize Fit",
        confirmText = "Optimize",
        onConfirm = ::optimize,
        onDismiss = {
            // Only the options close while the search runs or its message is shown
            showOptions = false
            if ((progress == null) && (message == null))
                onDismiss()
        },
        confirmEnabled = slotChanges.values.any { it != null },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
            modifier = Modifier.width(480.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
                // Switching category resets the goal to that category's first goal and saves the
                // new full name.
                OutlinedDropdownField(
                    items = categories,
                    selectedItem = category,
                    onItemSelected = { _, selected ->
                        category = selected
                        goal = selected.goals.first()
                        settings.goalName.value = "${selected.name}: ${goal.name}"
                    },
                    modifier = Modifier.width(220.dp),
                    label = "Goal"
                )
                OutlinedDropdownField(
                    items = category.goals,
                    selectedItem = goal,
                    onItemSelected = { _, selected ->
                        goal = selected
                        settings.goalName.value = "${category.name}: ${selected.name}"
                    },
                    modifier = Modifier.width(250.dp),
                    label = category.name
                )
            }
            // Draws the goal's own controls, if it has any, inside this column.
            goal.extraUi?.invoke(this)
            if (goal.activeModulesInclusionChoice)
                CheckboxedText("Include active modules", settings.includeActiveModules)
            if (goal.rahInclusionChoice)
                CheckboxedText("Include reactive armor hardener", settings.includeReactiveArmorHardener)
            // The price limit is persisted as soon as it is typed. The constraint rejects negative
            // values.
            IskTextField(
                value = settings.priceLimit.value,
                onValueChange = { settings.priceLimit.value = it },
                constraint = { it >= 0 },
                label = { Text("Price limit (empty for none)") },
                modifier = Modifier.width(240.dp),
            )
            Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
                for (slot in slots) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "${slot.slotType.slotName} ${slot.index + 1}: ${fit.modules.inSlot(slot)?.type?.name ?: "Empty"}",
                            modifier = Modifier.width(300.dp)
                        )
                        // null comes first in the items and is shown as "Keep". Choosing it
                        // removes the slot from the search.
                        TextDropdownField(
                            items = listOf(null) + AllowedSlotChange.entries,
                            selectedItem = slotChanges[slot],
                            onItemSelected = { _, change -> slotChanges[slot] = change },
                            itemToString = { it?.displayName ?: "Keep" },
                            modifier = Modifier.width(160.dp),
                            label = ""
                        )
                    }
                }
            }
        }
    }

    progress?.let {
        // toInt truncates, so progress 0.375 shows as 37%.
        ActionInProgressDialog(text = "Optimizing… ${(it * 100).toInt()}%", onStopAction = { cancelled.set(true) })
    }
    message?.let {
        // Dismissing the message also closes the whole dialog.
        InfoDialog(onDismiss = { message = null; onDismiss() }, text = it)
    }
}
