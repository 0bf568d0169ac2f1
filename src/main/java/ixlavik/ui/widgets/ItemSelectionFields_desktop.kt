/*
 * Builds ItemSelectionTextFieldProvider instances from the theme's filled and outlined text
 * fields. Each factory captures its label and placeholder in an object whose Provide forwards
 * value, callback, modifier and read-only flag to the themed field.
 */
package ixlavik.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme

/**
 * Declared on the companion, so callers write ItemSelectionTextFieldProvider.TextField(...). Both
 * slot arguments are required, but either may be null.
 */
fun ItemSelectionTextFieldProvider.Companion.TextField(
    label: (@Composable () -> Unit)?,
    placeholder: (@Composable () -> Unit)?
): ItemSelectionTextFieldProvider = object : ItemSelectionTextFieldProvider {
    @Composable
    override fun Provide(
        value: TextFieldValue,
        onValueChange: (value: TextFieldValue) -> Unit,
        modifier: Modifier,
        readOnly: Boolean
    ) {
        IxlavikTheme.TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            readOnly = readOnly,
            label = label,
            placeholder = placeholder,
            singleLine = true,
        )
    }
}

/**
 * Unlike TextField, placeholder defaults to null here, so only the label must be given.
 */
fun ItemSelectionTextFieldProvider.Companion.OutlinedTextField(
    label: (@Composable () -> Unit)?,
    placeholder: (@Composable () -> Unit)? = null
): ItemSelectionTextFieldProvider = object : ItemSelectionTextFieldProvider {
    @Composable
    override fun Provide(
        value: TextFieldValue,
        onValueChange: (value: TextFieldValue) -> Unit,
        modifier: Modifier,
        readOnly: Boolean
    ) {
        IxlavikTheme.OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            readOnly = readOnly,
            label = label,
            placeholder = placeholder,
            singleLine = true,
        )
    }
}
