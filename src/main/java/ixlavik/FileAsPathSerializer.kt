/*
 * Serializes a File as one string holding its absolute path, and reads it back from that string.
 */
package ixlavik

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FileAsPathSerializer: KSerializer<File> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ixlavik.FileAsPathSerializer", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: File) {
        // A relative file is resolved against the working directory here, so the stored string no
        // longer depends on it.
        encoder.encodeString(value.absolutePath)
    }

    override fun deserialize(decoder: Decoder): File = File(decoder.decodeString())
}
