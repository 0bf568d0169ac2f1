/*
 * Renders a single-line ISK amount field that adds an optional value constraint and a tooltip to
 * the plain themed field. On each composition textField tests the parsed value against the
 * constraint. A failure becomes both an error state and a tooltip built by
 * constraintFailureMessage; otherwise the tooltip shows the value formatted by asIsk. All styling
 * and keyboard settings come from the constructor and are forwarded unchanged to
 * IxlavikTheme.TextField.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation

import compose.widgets.TextFieldProvider

import eve.data.asIsk

import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip

/**
 * constraint may be null, in which case no value is rejected here; constraintFailureMessage
 * receives the raw field text, not the parsed Double.
 */
internal class IskTextFieldProvider(
    private val constraint: ((Double) -> Boolean)?,
    private val constraintFailureMessage: (String) -> String,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val readOnly: Boolean,
    private val textStyle: TextStyle,
    private val label: (@Composable () -> Unit)?,
    private val placeholder: (@Composable () -> Unit)?,
    private val leadingIcon: (@Composable () -> Unit)?,
    private val trailingIcon: (@Composable () -> Unit)?,
    private val visualTransformation: VisualTransformation,
    private val keyboardOptions: KeyboardOptions,
    private val keyboardActions: KeyboardActions,
    private val interactionSource: MutableInteractionSource,
    private val shape: Shape,
    private val colors: TextFieldColors
): TextFieldProvider<Double> {
    /**
     * value is null when the text did not parse, so constraint checks and the tooltip are
     * skipped then.
     */
    @Composable override fun textField(
        text: String,
        onTextChange: (String) -> Unit,
        value: Double?,
        isError: Boolean,
        innerModifier: Modifier
    ) {
        val constraintErrorMessage: String? = when {
            // A message exists only when all three conditions hold. For example, with constraint {
            // it >= 0 } and text "-5" parsed to -5.0, the result is
            // constraintFailureMessage("-5").
            constraint != null && value != null && !constraint(value) -> constraintFailureMessage(text)
            else -> null
        }

        // Unless the text is unparsable, show the constraint error or the formatted value as a tooltip
        val fieldModifier = modifier then innerModifier then when {
            // The caller's error takes precedence: no tooltip is attached, even when the
            // constraint also fails.
            isError -> Modifier
            constraintErrorMessage != null -> Modifier.tooltip(text = constraintErrorMessage)
            value != null -> Modifier.tooltip(text = value.asIsk())
            else -> Modifier
        }

        // The field is drawn in its error state when either the caller passes isError or the
        // constraint rejected the value.
        IxlavikTheme.TextField(
            text = text,
            onTextChange = onTextChange,
            modifier = fieldModifier,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            label = label,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            isError = isError || constraintErrorMessage != null,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
            interactionSource = interactionSource,
            shape = shape,
            colors = colors
        )
    }
}
