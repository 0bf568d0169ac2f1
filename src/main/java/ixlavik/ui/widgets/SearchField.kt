package ixlavik.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.SingleLineText

/**
 * A single-line text field for search text, with a search icon; [focusRequester] is a modifier for
 * the field itself (e.g. one that focuses it when it appears).
 */
@Composable
fun SearchField(
    searchText: String,
    label: String,
    modifier: Modifier = Modifier,
    focusRequester: Modifier = Modifier,
    onSetText: (String) -> Unit,
) {
    IxlavikTheme.OutlinedTextField(
        value = searchText,
        onValueChange = onSetText,
        modifier = modifier.then(focusRequester),
        label = { SingleLineText(label) },
        leadingIcon = ComposableSingletonsSearchField.searchIcon,
        singleLine = true,
    )
}
