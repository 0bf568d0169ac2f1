/*
 * Models graph sources that stand for a target by its signature radius, maximum velocity and
 * radius; being sealed, it is either Ideal or Virtual.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
sealed interface DamageTarget : GraphSource {
    val signatureRadius: Double
    val maxVelocity: Double
    val radius: Double

    class Ideal(
        override val color: Color
    ) : DamageTarget {
        override val signatureRadius: Double get() = Double.POSITIVE_INFINITY
        override val maxVelocity: Double get() = 0.0
        override val radius: Double get() = 0.0
        override val name: String get() = "Ideal Target"

    }

    /**
     * Only signature radius and velocity are set by the caller; radius stays 0.0, as for Ideal.
     */
    class Virtual(
        override val color: Color,
        override val signatureRadius: Double,
        override val maxVelocity: Double,
    ) : DamageTarget {
        override val radius: Double get() = 0.0
        override val name: String get() = "Virtual Target"

    }
}
