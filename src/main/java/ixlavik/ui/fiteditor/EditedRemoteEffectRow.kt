package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope

/**
 * The content of a remote effects section's row being edited, which picks a [T].
 */
interface EditedRemoteEffectRow<T : RemoteEffectSelection> {
    /**
     * Calls onRemoteEffectSelected with the chosen T. Calls onEditingCancelled to leave editing
     * without a choice.
     */
    @Composable
    fun content(scope: GridScope.GridRowScope, onRemoteEffectSelected: (T) -> Unit, onEditingCancelled: () -> Unit)
}
