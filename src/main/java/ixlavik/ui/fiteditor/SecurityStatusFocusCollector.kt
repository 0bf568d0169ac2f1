/*
 * Collects focus interactions and, on losing focus, applies the edited text to the security status
 * property of the fit. A Focus event sets the shared hasFocus flag. An Unfocus applies the value
 * through securityStatusSelectorApplyTextFieldValue only when that flag is set, then clears it.
 * Other interactions are ignored.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

class SecurityStatusFocusCollector(
    private val hasFocus: Ref.BooleanRef,
    private val securityStatus: AttributeProperty<Double>,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val undoRedoQueue: FitEditorUndoRedoQueue,
    private val fit: Fit
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is FocusInteraction.Focus -> hasFocus.element = true

            is FocusInteraction.Unfocus -> {
                // A second Unfocus in a row finds the flag already cleared and applies nothing.
                if (hasFocus.element) {
                    securityStatusSelectorApplyTextFieldValue(
                        securityStatus,
                        textFieldValue,
                        undoRedoQueue,
                        fit
                    )
                }
                hasFocus.element = false
            }
        }
    }
}
