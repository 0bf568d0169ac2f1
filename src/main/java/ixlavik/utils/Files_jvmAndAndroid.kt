/*
 * Bridges kotlinx.io Path and java.io.File through their path strings, giving a Path the File's
 * modification time.
 */
package ixlavik.utils

import java.io.File

import kotlinx.io.files.Path

fun Path.toFile(): File =
    File(toString())

fun File.toKotlinxIoPath(): Path =
    Path(path)

fun Path.lastModified(): Long =
    toFile().lastModified()
