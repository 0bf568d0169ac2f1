/*
 * Shows a dialog of checkboxes for choosing which parts of a fit an EFT export includes, and turns
 * the chosen settings into the options passed to the confirm callback. The public dialog reads its
 * values from the shared settings and writes each change back there. The checkboxes are then drawn
 * from the stored values, and confirming converts them with toFitExportOptions.
 * getDefaultFitExportOptions reads the separate regular export settings instead.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.FitExportOptionSettings
import ixlavik.IxlavikContext
import ixlavik.formats.EftExportOptions
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.DialogInitiallyFocusedButton
import ixlavik.ui.widgets.InnerDialog

@Composable
fun FitExportOptionsEditor(
    exportOptionSettings: FitExportOptionSettings,
    onExportOptionsChanged: (FitExportOptionSettings) -> Unit
) {
    val eftExportOptions = exportOptionSettings.eftExportOptions
    fun setEftExportOptions(options: EftExportOptions): Unit {
        // Each toggle builds a new settings object rather than changing the old one, so a checkbox
        // only shows its new state once the caller stores this value and recomposes.
        onExportOptionsChanged(FitExportOptionSettings(eftExportOptions = options))
    }

    // Max intrinsic width combined with fillMaxWidth on each row makes every row as wide as the
    // widest label.
    Column(modifier = Modifier.width(IntrinsicSize.Max)) {
        CheckboxedText("Loaded Charges",
            eftExportOptions.loadedCharges,
            { setEftExportOptions(eftExportOptions.copy(loadedCharges = it)) },
            modifier = Modifier.fillMaxWidth())

        CheckboxedText("Implants",
            eftExportOptions.implants,
            { setEftExportOptions(eftExportOptions.copy(implants = it)) },
            modifier = Modifier.fillMaxWidth())

        CheckboxedText("Boosters",
            eftExportOptions.boosters,
            { setEftExportOptions(eftExportOptions.copy(boosters = it)) },
            modifier = Modifier.fillMaxWidth())

        CheckboxedText("Cargo",
            eftExportOptions.cargo,
            { setEftExportOptions(eftExportOptions.copy(cargo = it)) },
            modifier = Modifier.fillMaxWidth())

        CheckboxedText("Mutated Attributes",
            eftExportOptions.mutatedAttributes,
            { setEftExportOptions(eftExportOptions.copy(mutatedAttributes = it)) },
            modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun FitExportOptionsDialog(
    onDismiss: () -> Unit,
    onConfirm: (FitExportOptions) -> Unit,
    confirmText: String,
    exportOptionSettings: FitExportOptionSettings,
    onExportOptionsChanged: (FitExportOptionSettings) -> Unit
) {
    InnerDialog(
        "Include:",
        confirmText,
        onConfirm = { onConfirm(exportOptionSettings.toFitExportOptions()) },
        onDismiss = onDismiss,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm
    ) {
        FitExportOptionsEditor(exportOptionSettings, onExportOptionsChanged)
    }
}

/**
 * The result is always the Eft variant, wrapping the stored EFT options as they are.
 */
fun FitExportOptionSettings.toFitExportOptions(): FitExportOptions.Eft =
    FitExportOptions.Eft(eftExportOptions)

fun getDefaultFitExportOptions(): FitExportOptions =
    IxlavikContext.settings.regularFitExportOptions.toFitExportOptions()

@Composable
fun FitExportOptionsDialog(
    onDismiss: () -> Unit,
    onConfirm: (FitExportOptions) -> Unit
) {
    val settings = IxlavikContext.settings
    FitExportOptionsDialog(
        onDismiss,
        onConfirm,
        "Copy to Clipboard",
        settings.fitExportOptionsDialogValues,
        onExportOptionsChanged = { settings.fitExportOptionsDialogValues = it })
}
