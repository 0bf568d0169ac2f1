/*
 * Maps SensorType to and from fixed lowercase names, so the value is stored as a plain string.
 */
package ixlavik

import eve.data.SensorType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object SensorTypeSerializer : KSerializer<SensorType> {
    /**
     * Declares a primitive string kind named after this object's class, so formats write a bare
     * string rather than a structure.
     */
    override val descriptor: SerialDescriptor
        = PrimitiveSerialDescriptor(javaClass.name,
            PrimitiveKind.STRING
        )

    override fun serialize(encoder: Encoder, value: SensorType) {
        // This when is exhaustive, so adding a SensorType constant stops compilation here until it
        // is given a name.
        encoder.encodeString(
            when (value) {
                SensorType.RADAR -> "radar"
                SensorType.LADAR -> "ladar"
                SensorType.GRAVIMETRIC -> "gravimetric"
                SensorType.MAGNETOMETRIC -> "magnetometric"
            }
        )
    }

    override fun deserialize(decoder: Decoder): SensorType {
        val value = decoder.decodeString()
        // Names must match the spellings from serialize exactly; "Radar" or any unknown name
        // throws IllegalArgumentException.
        return when(value) {
            "radar" -> SensorType.RADAR
            "ladar" -> SensorType.LADAR
            "gravimetric" -> SensorType.GRAVIMETRIC
            "magnetometric" -> SensorType.MAGNETOMETRIC
            else -> throw IllegalArgumentException("Unexpected sensor type: $value")
        }
    }
}
