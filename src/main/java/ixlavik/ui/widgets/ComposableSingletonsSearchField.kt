/*
 * Keeps one reusable composable lambda that draws the Search icon with theme-based horizontal
 * padding.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

internal object ComposableSingletonsSearchField {
    /**
     * Start padding comes from spacing.largeish and end padding from spacing.xxsmall. The "Search"
     * text is the icon's accessibility description.
     */
    val searchIcon: @Composable () -> Unit = {
        Icons.Search(
                modifier = Modifier
                    .padding(
                        start = IxlavikTheme.spacing.largeish,
                        end = IxlavikTheme.spacing.xxsmall
                    ),
                contentDescription = "Search"
        )
    }
}
