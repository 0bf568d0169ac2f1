/*
 * Adapts java.io types: a File opens as a kotlinx.io sink, and data() reuses a stream that is
 * already a Data stream instead of wrapping it again.
 */
package ixlavik.utils

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream

import kotlinx.io.RawSink
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * With append set to true, writes go to the end of the file instead of replacing its contents.
 */
fun File.sink(append: Boolean = false): RawSink =
    SystemFileSystem.sink(Path(path), append)

fun InputStream.data(): DataInputStream =
    this as? DataInputStream ?: DataInputStream(this)

fun OutputStream.data(): DataOutputStream =
    this as? DataOutputStream ?: DataOutputStream(this)
