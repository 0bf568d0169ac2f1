/*
 * A fit warning paired with its fixes, each labelled and optionally acting either by lazily
 * supplying a fit edit or by rendering composable UI.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

class FitIssue(
    val warningMessage: String,
    val fixes: List<Fix>,
) {
    constructor(warningMessage: String, vararg fixes: Fix) : this(warningMessage, fixes.toList())

    class Fix(
        val text: String,
        val action: Action?,
    ) {
        sealed interface Action

        class EditFit(val editingActionProvider: () -> FitEditingAction) : Action
        class EmitUi(val ui: @Composable (() -> Unit) -> Unit) : Action
    }
}
