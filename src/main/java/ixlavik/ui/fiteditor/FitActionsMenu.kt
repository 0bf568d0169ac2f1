/*
 * Builds the fit editor's "Fit Actions" menu and composes whichever dialog one of its items
 * opened. The remembered `dialog` state connects the two halves. Items that open a dialog set it,
 * and the `when` below composes the matching dialog until that dialog's onDismiss sets it back to
 * null. Items that need the stored fit are enabled only when `fitHandle` is non-null. Edits of the
 * fit (loading charges, and packing or optimizing through their dialogs) go through the undo
 * queue. Copying writes to the clipboard, and renaming runs in a coroutine of the menu's scope.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboard
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.optimizer.FitOptimizerDialog
import ixlavik.ui.FitExportOptionsDialog
import ixlavik.ui.FitNameDialog
import ixlavik.ui.FitTagEditorDialog
import ixlavik.ui.FitWindowKeyShortcuts
import ixlavik.ui.copyFitToClipboard
import ixlavik.ui.getDefaultFitExportOptions
import ixlavik.ui.setFitName
import kotlinx.coroutines.launch
import ixlavik.ui.fiteditor.ComposableSingletonsFitEditor as Singletons

/**
 * The dialogs the fit actions open.
 */
private enum class FitActionDialog { CopyWithOptions, Rename, Tags, PackForBattle, Optimize }

/**
 * The fit editor's "Fit Actions" menu: ship info, copying the fit (with the default or chosen
 * options), renaming it, its tags, the ship's price override, packing the cargo for battle,
 * loading charges and optimizing the fit. The edits of the fit are undoable.
 */
@Composable
fun FitActionsMenu(fit: Fit, undoRedoQueue: FitEditorUndoRedoQueue) {
    // Null when the fit has no handle among the stored fits. The copy, rename and tag items are
    // enabled only when it is non-null, and they are the only ways to reach the `!!` uses below.
    val fitHandle = IxlavikContext.fits.handleOfOrNull(fit)
    val clipboard = LocalClipboard.current
    val coroutineScope = rememberCoroutineScope()
    val editPriceOverride = SlotContextAction.rememberEditPriceOverride(fit.ship.type)
    // The dialog currently open, or null for none. It is remembered, so it survives recompositions
    // until the dialog is dismissed.
    var dialog: FitActionDialog? by remember { mutableStateOf(null) }

    Singletons.fitActionsButton {
        menuItem("Ship Info", null, Singletons.shipInfoIcon) {
            SlotContextAction.showInfo(fit.ship).action()
        }
        separator()
        menuItem("Copy to Clipboard", FitWindowKeyShortcuts.CopyFitToClipboard, Singletons.copyFitIcon, fitHandle != null) {
            copyFitToClipboard(clipboard, fitHandle!!, getDefaultFitExportOptions())
        }
        menuItem("Copy with Options…", null, Singletons.copyFitWithOptionsIcon, fitHandle != null) {
            dialog = FitActionDialog.CopyWithOptions
        }
        separator()
        menuItem("Rename…", null, Singletons.renameFitIcon, fitHandle != null) { dialog = FitActionDialog.Rename }
        menuItem("Edit Tags…", null, Singletons.editTagsIcon, fitHandle != null) { dialog = FitActionDialog.Tags }
        menuItem("Ship Price Override…", null, Singletons.shipPriceOverrideIcon) { editPriceOverride.action() }
        separator()
        menuItem("Pack for Battle…", null, Singletons.packForBattleIcon) { dialog = FitActionDialog.PackForBattle }
        // Performed directly, with no dialog. When `loadChargesAction` finds nothing to load it
        // returns null, and nothing is added to the undo history.
        menuItem("Load Charges", null, Singletons.loadChargesIcon) {
            loadChargesAction(fit)?.let { undoRedoQueue.performAndAppend(it) }
        }
        menuItem("Optimize Fit…", null, Singletons.optimizeFitIcon) { dialog = FitActionDialog.Optimize }
    }

    // Every dialog closes by setting the state back to null, which removes it from the
    // composition.
    val onDismiss = { dialog = null }
    when (dialog) {
        null -> {}
        FitActionDialog.CopyWithOptions -> FitExportOptionsDialog(
            onDismiss = onDismiss,
            onConfirm = { copyFitToClipboard(clipboard, fitHandle!!, it) }
        )
        // The new name is applied by `setFitName` in a coroutine launched from the menu's scope,
        // so the dialog's confirm callback returns at once.
        FitActionDialog.Rename -> FitNameDialog(
            title = "Rename Fit",
            confirmText = "Rename",
            initialName = fitHandle!!.name,
            onConfirm = { coroutineScope.launch { setFitName(fitHandle, it) } },
            onDismiss = onDismiss,
        )
        FitActionDialog.Tags -> FitTagEditorDialog(fitHandle!!, onDismiss)
        FitActionDialog.PackForBattle -> PackForBattleDialog(fit, undoRedoQueue, onDismiss)
        FitActionDialog.Optimize -> FitOptimizerDialog(fit, undoRedoQueue, onDismiss)
    }
}
