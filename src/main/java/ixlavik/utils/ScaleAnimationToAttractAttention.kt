/*
 * Pulses a scale up to maxScale and back to 1 with one damped spring, by default 1 → 1.15 → 1.
 * value reports the current scale while animate suspends through both legs.
 */
package ixlavik.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring

class ScaleAnimationToAttractAttention(private val maxScale: Float = 1.15f) {
    private val animatableScale = Animatable(1f)
    val value: Float get() = animatableScale.value

    suspend fun animate() {
        animatableScale.animateTo(maxScale, ANIMATION_SPEC)
        animatableScale.animateTo(1f, ANIMATION_SPEC)
    }

    private companion object {
        val ANIMATION_SPEC = spring<Float>(
            dampingRatio = 0.75f,
            stiffness = 1500f
        )
    }
}
