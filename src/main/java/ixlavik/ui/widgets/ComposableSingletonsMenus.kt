/*
 * Keeps one reusable composable lambda that emits nothing, for content slots left empty.
 */
package ixlavik.ui.widgets

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMenus {
    // Empty composable content
    val emptyContent: @Composable () -> Unit = {
    }
}
