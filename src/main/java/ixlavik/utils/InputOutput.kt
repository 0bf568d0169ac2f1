/*
 * Encodes booleans and non-negative sizes on kotlinx.io streams; a size written at one width must
 * be read back by the reader of the same width.
 */
package ixlavik.utils

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readUByte
import kotlinx.io.readUShort
import kotlinx.io.writeUByte
import kotlinx.io.writeUShort

fun Sink.writeBoolean(value: Boolean) {
    writeByte(if (value) 0x1 else 0x0)
}

/**
 * Any nonzero byte reads as true, not only 0x1.
 */
fun Source.readBoolean(): Boolean =
    readByte() != 0x0.toByte()

fun Sink.writeSizeAsByte(size: Int) {
    // The range is 0..255, because Byte.MAX_VALUE - Byte.MIN_VALUE is 127 - (-128).
    require(size in 0..Byte.MAX_VALUE - Byte.MIN_VALUE) { "Size ($size) out of range" }
    writeUByte(size.toUByte())
}

fun Source.readSizeAsByte(): Int =
    readUByte().toInt()

fun Sink.writeSizeAsShort(size: Int) {
    // The range is 0..65535, the full unsigned 16-bit span.
    require(size in 0..UShort.MAX_VALUE.toInt() - UShort.MIN_VALUE.toInt()) {
        "Size ($size) out of range"
    }
    writeUShort(size.toUShort())
}

fun Source.readSizeAsShort(): Int =
    readUShort().toInt()
