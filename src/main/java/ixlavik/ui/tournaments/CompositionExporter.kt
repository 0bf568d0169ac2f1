/*
 * Exports a composition either straight to the clipboard or through a dialog. A direct copy runs
 * on the given coroutine scope and then confirms with a snackbar. The options and XML flows only
 * record a pending action and its composition in Compose state. content() must be placed in the UI
 * to draw the matching dialog, and each dialog clears that pair when it finishes, which hides it
 * again.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.Clipboard
import compose.utils.setText
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ixlavik.CompositionExportOptionSettings
import ixlavik.IxlavikContext
import ixlavik.tournaments.Composition
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.utils.FileWritePickerDialog

class CompositionExporter(
    private val clipboard: Clipboard,
    private val snackbarHost: SnackbarHostState,
    private val coroutineScope: CoroutineScope
) {

    private enum class ExportAction { COPY_TO_CLIPBOARD_WITH_OPTIONS, EXPORT_TO_XML }

    // The action (and its composition) whose dialog is shown by content()
    private var pendingAction by mutableStateOf<ExportAction?>(null)
    private var pendingComposition by mutableStateOf<Composition?>(null)

    /**
     * Sets the action and its composition together, and a new request replaces any pending one, so
     * only one dialog is tracked at a time.
     */
    private fun setPendingAction(action: ExportAction?, composition: Composition?) {
        pendingAction = action
        pendingComposition = composition
    }

    private fun clearPendingAction() {
        pendingAction = null
        pendingComposition = null
    }

    fun copyToClipboard(
        composition: Composition,
        compositionExportOptionSettings: CompositionExportOptionSettings = ExportCompositionOnly
    ) {
        // The caller returns right away, and the snackbar appears only after the clipboard text
        // has been set.
        coroutineScope.launch {
            clipboard.setText(composition.clipboardText(compositionExportOptionSettings))
            snackbarHost.showSnackbar("Copied \"${composition.name}\" to clipboard")
        }
    }

    fun copyToClipboardWithOptions(composition: Composition) {
        setPendingAction(ExportAction.COPY_TO_CLIPBOARD_WITH_OPTIONS, composition)
    }

    fun exportToXml(composition: Composition) {
        setPendingAction(ExportAction.EXPORT_TO_XML, composition)
    }

    @Composable
    fun content() {
        // Nothing is drawn while no composition is pending, so clearing the pair closes whichever
        // dialog was open.
        val composition = pendingComposition ?: return
        when (pendingAction) {
            ExportAction.COPY_TO_CLIPBOARD_WITH_OPTIONS -> {
                val settings = IxlavikContext.settings
                // Option changes are saved back to the shared settings, and the fourth lambda only
                // clears the pending action. The trailing lambda copies using the options it
                // receives.
                CompositionExportOptionsDialog(
                    composition,
                    settings.compositionExportOptions,
                    { settings.compositionExportOptions = it },
                    { clearPendingAction() },
                    "Copy to Clipboard"
                ) { copyToClipboard(composition, it) }
            }

            ExportAction.EXPORT_TO_XML -> {
                val fitsContext = IxlavikContext.fits
                // A ship counts only if it has a fitId that resolves to a handle with a stored
                // fit. For example, ships [null, one with an unknown fitId] give false.
                val hasAnyFits = composition.ships.any {
                    when (val f = it?.fitId) {
                        null -> false
                        else -> fitsContext.handleById(f)?.storedFit != null
                    }
                }
                // With no usable fit there is nothing to write, so either button just clears the
                // pending action.
                if (!hasAnyFits) {
                    LocalStandardDialogs.current.showConfirmDialog(
                        text = "No fits specified in composition \"${composition.name}\"",
                        confirmText = "Close",
                        onConfirm = { clearPendingAction() },
                        onReject = { clearPendingAction() },
                    )
                } else {
                    // This is read here, in composable scope, because the picker callback runs
                    // outside composition.
                    val snackbarHostState = LocalSnackbarHostState.current
                    FileWritePickerDialog(
                        title = "Specify XML file…",
                        suggestedFilename = "${composition.name}.xml",
                        extensions = setOf("xml"),
                        onCompletedSelecting = { file ->
                            clearPendingAction()
                            if (file != null) {
                                // The pending state is already cleared above, both for a chosen
                                // file and for a cancelled (null) one. Only the write moves to the
                                // IO dispatcher.
                                coroutineScope.launch(Dispatchers.IO) {
                                    writeCompositionFile(
                                        file,
                                        snackbarHostState,
                                        composition,
                                        fitsContext
                                    )
                                }
                            }
                        }
                    )
                }
            }

            else -> {}
        }
    }
}
