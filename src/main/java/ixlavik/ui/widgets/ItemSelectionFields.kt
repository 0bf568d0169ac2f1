/*
 * A composable field for picking an item type by name. In read-only mode it only shows the initial
 * item's name through the supplied text field provider. Otherwise it wraps an auto-suggest text
 * field: typed text is looked up by exact name in the map and reported to the caller, and choosing
 * a suggestion fires a separate callback.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import compose.input.KeyShortcut
import compose.input.PhysicalKey
import compose.widgets.AutoSuggestTextField

import eve.data.EveItemType

import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base

@Composable
fun <T : EveItemType> ItemSelectionField(
    itemTypeByName: Map<String, T>,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    initialItem: T? = null,
    autoSuggest: suspend (String) -> List<T>,
    onItemSelected: (T?) -> Unit,
    onSuggestedItemSelected: () -> Unit,
    isLegalItem: (T) -> Boolean = { true },
    textFieldProvider: ItemSelectionTextFieldProvider,
) {
    if (readOnly) {
        // With no initial item the field shows an empty string, and edits are dropped by the no-op
        // change handler.
        textFieldProvider.Provide(TextFieldValue(initialItem?.name.orEmpty()), onValueChange = {}, modifier, readOnly = true)
    } else {
        // Resolved here during composition and captured by the suggestion renderer below.
        val errorBackground = IxlavikTheme.colors.base().errorBackground

        // Text matching no map key is reported as null. The callbacks are remembered against what
        // they capture, so they stay the same across recompositions until those inputs change. Any
        // Enter key or Tab submits.
        AutoSuggestTextField(
            modifier = modifier,
            initialItem = initialItem,
            autoSuggest = autoSuggest,
            display = EveItemType::name,
            onInput = remember(itemTypeByName, onItemSelected) { { onItemSelected(itemTypeByName[it]) } },
            onSuggestionChosen = remember(onSuggestedItemSelected) { { _, _ -> onSuggestedItemSelected() } },
            submitAction = KeyShortcut.anyEnter() + KeyShortcut(PhysicalKey.Tab),
            suggestedItemContent = { Text(it.name) },
            noSuggestionsContent = { },
            suggestionRenderer = { suggestion ->
                // Items that aren't legal get an error background
                Modifier
                    .fillMaxWidth()
                    .thenIf(!isLegalItem(suggestion)) { background(errorBackground) }
            },
            textFieldProvider = { value, onValueChange, textFieldModifier ->
                textFieldProvider.Provide(value, onValueChange, textFieldModifier, false)
            },
        )
    }
}
