/*
 * Lists the sensor type, sensor strength and ECM resistance that an ECM graph reads from a target.
 * Virtual builds one from a color, type and strength, with an ECM resistance of 1.0.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

import eve.data.SensorType

@Stable
interface EcmTarget : GraphSource {
    val sensorType: SensorType
    val sensorStrength: Double
    val ecmResistance: Double

    class Virtual(
        override val color: Color,
        override val sensorType: SensorType,
        override val sensorStrength: Double,
    ) : EcmTarget {
        override val name: String get() = "Virtual"
        override val ecmResistance get() = 1.0
    }
}
