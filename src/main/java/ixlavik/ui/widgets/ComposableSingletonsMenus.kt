package ixlavik.ui.widgets

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$MenusKt` {
    // Empty composable content
    val `lambda$_1607369333`: @Composable () -> Unit = {
    }
}
