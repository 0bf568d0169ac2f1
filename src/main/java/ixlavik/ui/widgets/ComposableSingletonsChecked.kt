package ixlavik.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$CheckedKt` {
    /**
     * Renders a checkmark for the given checked state, placed inside a row.
     */
    val `lambda$1338339680`: @Composable RowScope.(Boolean) -> Unit = { checked ->
        Checkmark(
            checked
        )
    }
}
