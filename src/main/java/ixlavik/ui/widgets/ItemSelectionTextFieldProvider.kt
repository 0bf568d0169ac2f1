/*
 * Lets a caller supply the composable that draws an item-selection input. The empty companion lets
 * factories be added as extensions.
 */
package ixlavik.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

interface ItemSelectionTextFieldProvider {

    @Composable
    fun Provide(
        value: TextFieldValue,
        onValueChange: (value: TextFieldValue) -> Unit,
        modifier: Modifier,
        readOnly: Boolean
    )

    companion object
}
