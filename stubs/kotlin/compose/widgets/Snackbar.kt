// Stand-in for the UI helper library's snackbar state (`compose.widgets`: SnackbarHostState,
// LocalSnackbarHostState, ProvideLocalSnackbarHostState), which no registry serves. Built on
// Compose Material's SnackbarHostState.
package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/** Queues messages for the Material snackbar host bound to [materialState]. */
class SnackbarHostState {
    val materialState = androidx.compose.material.SnackbarHostState()

    /** Shows [message] and suspends until it is dismissed. */
    suspend fun showSnackbar(message: String) {
        materialState.showSnackbar(message)
    }
}

val LocalSnackbarHostState: ProvidableCompositionLocal<SnackbarHostState> =
    staticCompositionLocalOf { error("No SnackbarHostState provided") }

/** Provides a fresh, remembered [SnackbarHostState] to [content]. */
@Composable
fun ProvideLocalSnackbarHostState(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalSnackbarHostState provides remember { SnackbarHostState() }, content = content)
}
