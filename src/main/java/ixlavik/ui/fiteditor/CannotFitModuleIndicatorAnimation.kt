/*
 * Plays one attention-drawing scale animation, exposing it through shared Compose state while it
 * runs and setting that state to null once it finishes.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState
import ixlavik.utils.ScaleAnimationToAttractAttention

private class CannotFitModuleIndicatorAnimation(
    private val scaleAnimation: MutableState<ScaleAnimationToAttractAttention?>,
) {
    suspend fun run() {
        // An animation already held in the state is reused rather than replaced.
        val animation = scaleAnimation.value ?: ScaleAnimationToAttractAttention()
        scaleAnimation.value = animation
        animation.animate()
        scaleAnimation.value = null
    }
}
