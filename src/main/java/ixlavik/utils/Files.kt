/*
 * Adds java.io.File-style helpers to kotlinx.io Path, each routed through SystemFileSystem; the
 * text helpers wrap the raw sink or source in a buffer and close it after use.
 */
package ixlavik.utils

import kotlinx.io.RawSink
import kotlinx.io.RawSource
import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

fun Path.exists(): Boolean =
    SystemFileSystem.exists(this)

fun Path.sink(): RawSink =
    SystemFileSystem.sink(this)

fun Path.source(): RawSource =
    SystemFileSystem.source(this)

/**
 * A missing path has no metadata, so it counts as not a directory.
 */
fun Path.isDirectory(): Boolean =
    SystemFileSystem.metadataOrNull(this)?.isDirectory ?: false

/**
 * Returns false whenever the path already exists, even as a directory; otherwise it returns true
 * only if a directory is there afterwards.
 */
fun Path.mkdirs(): Boolean =
    if (exists())
        // Match File.mkdirs
        false
    else {
        SystemFileSystem.createDirectories(this)
        isDirectory()
    }

fun Path.writeText(text: String) {
    sink().buffered().use { sink ->
        sink.writeString(text)
    }
}

fun Path.readText(): String =
    source().buffered().use { source ->
        source.readString()
    }
