package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.DialogInitiallyFocusedButton
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.IntTextField
import kotlin.time.Duration.Companion.seconds

/**
 * An undoable edit of the fit made of a [perform] and a [revert] inside the engine's modification.
 */
internal fun fitEditingAction(
    perform: (FittingEngine.ModificationScope) -> Unit,
    revert: (FittingEngine.ModificationScope) -> Unit,
) = object : FitEditingAction() {
    // Both bodies run inside the same ModificationScope the engine passes in, so the edit and its
    // revert share one modification.
    override fun FittingEngine.ModificationScope.performEdit() = perform(this)
    override fun FittingEngine.ModificationScope.revertEdit() = revert(this)
}

/**
 * The edit that loads the charge a newly fitted module would get ([preloadedCharge]) into each of
 * the fit's modules that has no charge; null if there is none to load.
 */
fun loadChargesAction(fit: Fit): FitEditingAction? {
    // Read once, outside the per-module lambda below.
    val eveData = IxlavikContext.eveData
    // The lambda gives the charge for one module (it), which is the same charge a newly fitted
    // module would get.
    val loading = ChargesLoading(fit) { preloadedCharge(eveData, fit, it) }
    // Returns null instead of an empty edit, so nothing goes on the undo queue when no module
    // needs a charge.
    return if (loading.isEmpty) null else fitEditingAction(loading::perform, loading::revert)
}

/**
 * The edit that packs the fit's cargo for a battle with the pack-for-battle dialog's settings;
 * null if the cargo already holds it all.
 */
fun packForBattleAction(fit: Fit): FitEditingAction? {
    val settings = IxlavikContext.settings.packForBattleDialogSettings
    // Only the categories whose checkbox is ticked are used. Unticked ones add no filter.
    val filters = ItemCategory.All.filter { it.selected.value }.map { it.filter }
    // The setting is a count of seconds, e.g. 3600 becomes a one-hour Duration.
    val items = packForBattleItems(fit, settings.battleDuration.value.seconds, filters)
    val packing = CargoPacking(fit, items)
    // Returns null when the cargo already holds everything, so no empty edit reaches the undo
    // queue.
    return if (packing.isEmpty) null else fitEditingAction(packing::perform, packing::revert)
}

/**
 * The "Pack for Battle" dialog: the battle duration and the categories of items to pack. Packing
 * is one undoable edit of the fit.
 */
@Composable
fun PackForBattleDialog(fit: Fit, undoRedoQueue: FitEditorUndoRedoQueue, onDismiss: () -> Unit) {
    val settings = IxlavikContext.settings.packForBattleDialogSettings
    // onConfirm dismisses the dialog even when there is nothing to pack. Confirm stays disabled
    // while the duration is not positive.
    InnerDialog(
        title = "Pack for Battle",
        confirmText = "Pack",
        onConfirm = {
            packForBattleAction(fit)?.let { undoRedoQueue.performAndAppend(it) }
            onDismiss()
        },
        onDismiss = onDismiss,
        confirmEnabled = settings.battleDuration.value > 0,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)) {
            // Accepts 1 to 24*60*60 = 86400 seconds, which is one day. A null value leaves the
            // stored duration unchanged.
            IntTextField(
                value = settings.battleDuration.value,
                onValueChange = { it?.let { settings.battleDuration.value = it } },
                range = 1..24 * 60 * 60,
                label = { Text("Battle duration (seconds)") },
                modifier = Modifier.width(240.dp),
            )
            for (category in ItemCategory.All)
                // Each checkbox edits the category's selected state, which packForBattleAction
                // reads when packing runs.
                CheckboxedText(category.name, category.selected)
        }
    }
}
