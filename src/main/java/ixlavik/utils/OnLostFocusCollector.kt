/*
 * Collects focus interactions and runs the action when focus is lost after having been gained. The
 * shared flag lets the caller observe or seed the focus state.
 */
package ixlavik.utils

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class OnLostFocusCollector<T>(
    private val hasFocus: Ref.BooleanRef,
    private val action: () -> Unit
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is FocusInteraction.Focus ->
                hasFocus.element = true
            is FocusInteraction.Unfocus -> {
                // An Unfocus without a prior Focus does not fire the action.
                if (hasFocus.element) {
                    action()
                }
                hasFocus.element = false
            }
        }
    }
}
