package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

/**
 * Undoable change of the pilot security status; revert restores the value stored in prevValue.
 */
internal class SetSecurityStatusAction(
    val fit: Fit,
    val prevValue: Double,
    val newValue: Double,
) : FitEditingAction() {
    override fun FittingEngine.ModificationScope.performEdit() {
        fit.ship.setPilotSecurityStatus(newValue)
    }

    override fun FittingEngine.ModificationScope.revertEdit() {
        fit.ship.setPilotSecurityStatus(prevValue)
    }
}

/**
 * Sets the pilot's security status to the number in [textFieldValue], as an undoable edit; text
 * that is no security status (a number from -10 to 10) is replaced by the current value.
 */
fun securityStatusSelectorApplyTextFieldValue(
    securityStatus: AttributeProperty<Double>,
    textFieldValue: MutableState<TextFieldValue>,
    undoRedoQueue: FitEditorUndoRedoQueue,
    fit: Fit,
) {
    val current = securityStatus.value
    val newValue = textFieldValue.value.text.trim().toDoubleOrNull()?.takeIf { it in -10.0..10.0 }
    if (newValue == null)
        textFieldValue.value = TextFieldValue("%.1f".format(current))
    else if (newValue != current)
        undoRedoQueue.performAndAppend(SetSecurityStatusAction(fit, current, newValue))
}
