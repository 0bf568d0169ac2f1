/*
 * Keeps one reusable row-scoped composable lambda that draws a Checkmark for the checked flag it
 * is given.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChecked {
    val checkmark: @Composable RowScope.(Boolean) -> Unit = { checked ->
        Checkmark(
            checked
        )
    }
}
