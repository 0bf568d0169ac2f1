/*
 * Binary read and write helpers for kotlinx-io streams. Optional ints and item ids are written as
 * a presence boolean, followed by the int only when it is present, and are read back in the same
 * order. An optional security status uses NaN as its null marker instead, so a stored NaN reads
 * back as null.
 */
package ixlavik.storage

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readFloat
import kotlinx.io.writeFloat
import ixlavik.utils.readBoolean
import ixlavik.utils.writeBoolean

//Serialization for EveIds
fun Source.readEveId() = readInt()

fun Source.readOptionalEveId(): Int? {
	val isPresent = readBoolean()
	if (isPresent) {
		return readEveId()
	} else {
		return null
	}
}

fun Sink.writeEveId(itemId: Int) {
	writeInt(itemId)
}

fun Sink.writeOptionalEveId(itemId: Int?) {
	writeBoolean(itemId != null)
	if (itemId != null) {
		writeEveId(itemId)
	}
}

fun Source.readOptionalInt(): Int? {
	val isPresent = readBoolean()
	return if (isPresent) {
		readInt()
	} else {
		null
	}
}

fun Sink.writeOptionalInt(value: Int?) {
	writeBoolean(value != null)
	if (value != null) {
		writeInt(value)
	}
}

fun Source.readOptionalSecurityStatus() =
    readFloat().takeUnless {it.isNaN()}

fun Sink.writeOptionalSecurityStatus(value: Float?) {
	writeFloat(value ?: Float.NaN)
}
