/*
 * Binds the themed single-line text field to the TextFieldProvider contract for Int values.
 * Appearance, slots, keyboard behaviour and the interaction source are captured once in the
 * constructor. Each composition of textField combines them with the per-call text, callback, error
 * flag and inner modifier and hands everything to IxlavikTheme.TextField. The received value plays
 * no part in rendering, so what the field shows depends only on the text and isError it is given.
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

import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme

/**
 * Every constructor argument is private and immutable, so one instance always renders the field
 * with the same configuration.
 */
internal class IntTextFieldProvider(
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
): TextFieldProvider<Int> {
    @Composable override fun textField(
        text: String,
        onTextChange: (String) -> Unit,
        value: Int?,
        isError: Boolean,
        innerModifier: Modifier
    ) {
        // Chaining modifier before innerModifier puts the constructor's modifier ahead of the
        // caller's in the chain, and single-line entry is fixed regardless of configuration.
        IxlavikTheme.TextField(
            text = text,
            onTextChange = onTextChange,
            modifier = modifier then innerModifier,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            label = label,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            isError = isError,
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
