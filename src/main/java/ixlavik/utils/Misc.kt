/*
 * Shared UI helpers: an empty-results message, a meta group ranking and keyboard settings for type
 * search. The ranking map is built lazily on first read from the global context's meta group data,
 * so that data must be available by then.
 */
package ixlavik.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.intl.LocaleList
import compose.localTextStyle
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme

@Composable
fun NoMatches(
    modifier: Modifier = Modifier,
    text: String = "No matches",
) {
    // Theme padding comes before the caller's modifier, so anything the caller adds applies inside
    // that padding.
    Box(
        modifier = Modifier
            .padding(
                horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
                vertical = IxlavikTheme.spacing.large,
            )
            .then(modifier),
        contentAlignment = Alignment.TopCenter
    ) {
        Text(
            text = text,
            style = localTextStyle()
        )
    }
}

/**
 * Maps meta group ids to their position in the display order.
 */
val metaGroupOrder by lazy {
    with(IxlavikContext.eveData.metaGroups) {
        // List position is the rank, so tech1 maps to 0 and officer to 5; ids not listed are
        // absent, and lookups for them return null.
        listOf(
            tech1,
            tech2,
            storyline,
            faction,
            deadspace,
            officer,
        )
    }.mapIndexed { index, metaGroup -> metaGroup.id to index }.toMap()
}

fun eveTypeSearchKeyboardOptions(): KeyboardOptions {
    // Word capitalization with autocorrect off keeps typed names as entered.
    return KeyboardOptions(
        capitalization = KeyboardCapitalization.Words,
        autoCorrectEnabled = false,
        keyboardType = KeyboardType.Ascii,
        imeAction = ImeAction.None,
        hintLocales = LocaleList(Locale("en-US")),
    )
}
