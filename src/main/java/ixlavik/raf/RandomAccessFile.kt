package ixlavik.raf

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import kotlinx.io.Buffer
import kotlinx.io.InternalIoApi
import kotlinx.io.RawSink
import kotlinx.io.RawSource
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.readByteArray
import kotlinx.io.readUShort

/**
 * A file read and written at given positions, through buffered [Source]s and [Sink]s.
 * [position] is where the last [readAt] or [writeAt] stopped.
 */
class RandomAccessFile(path: Path, mode: Mode) {
    enum class Mode(internal vararg val options: StandardOpenOption) {
        READ(StandardOpenOption.READ),
        /**
         * READ_WRITE creates a missing file. READ fails if the file is absent.
         */
        READ_WRITE(StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE),
    }

    /**
     * The kotlinx Path is turned into a NIO path through its string form.
     */
    private val channel = FileChannel.open(java.nio.file.Path.of(path.toString()), *mode.options)

    var position: Long = 0L
        private set

    fun length(): Long = channel.size()

    /**
     * Growing the file writes one zero byte at length - 1, which makes the size exactly length. An
     * equal length changes nothing.
     */
    fun setLength(length: Long) {
        if (length < channel.size())
            channel.truncate(length)
        else if (length > channel.size())
            channel.write(ByteBuffer.allocate(1), length - 1)
    }

    /**
     * Gives [block] a source of the file's bytes from [position]; afterwards [RandomAccessFile.position]
     * is just past the bytes [block] consumed.
     */
    @OptIn(InternalIoApi::class)
    fun <R> readAt(position: Long, block: (Source) -> R): R {
        var filePosition = position
        val raw = object : RawSource {
            override fun readAtMostTo(sink: Buffer, byteCount: Long): Long {
                // Reads at most 8192 bytes per call, whatever count the buffer asks for.
                val buffer = ByteBuffer.allocate(minOf(byteCount, 8192L).toInt())
                val read = channel.read(buffer, filePosition)
                // End of file, or a read that returned nothing, ends the source.
                if (read <= 0) return -1L
                filePosition += read
                sink.write(buffer.array(), 0, read)
                return read.toLong()
            }

            override fun close() {}
        }
        val source = raw.buffered()
        val result = block(source)
        // The buffered source reads ahead, so unconsumed bytes are subtracted. For example, if the
        // block read 4 bytes and 8192 were fetched, the position becomes start + 8192 - 8188 =
        // start + 4.
        this.position = filePosition - source.buffer.size
        return result
    }

    /**
     * Writes what [block] puts into the sink at [position]; afterwards [RandomAccessFile.position]
     * is just past the written bytes.
     */
    fun writeAt(position: Long, block: (Sink) -> Unit) {
        var filePosition = position
        val raw = object : RawSink {
            override fun write(source: Buffer, byteCount: Long) {
                val buffer = ByteBuffer.wrap(source.readByteArray(byteCount.toInt()))
                while (buffer.hasRemaining())
                    // A channel write may write only part of the buffer, so it loops until
                    // everything is written.
                    filePosition += channel.write(buffer, filePosition)
            }

            // The channel belongs to this file, so flushing or closing a sink must leave it open.
            override fun flush() {}
            override fun close() {}
        }
        val sink = raw.buffered()
        block(sink)
        // Pushes the buffered bytes to the channel before the position is taken; the sink is not
        // closed.
        sink.flush()
        this.position = filePosition
    }

    fun sync() {
        // true also forces the file's metadata to storage.
        channel.force(true)
    }

    fun close() {
        channel.close()
    }
}

/**
 * Reads a string written by [writeUTF]: an unsigned 16-bit length, then that many bytes of
 * modified UTF-8 (the format of [java.io.DataInput.readUTF]).
 */
fun Source.readUTF(): String {
    // The length counts encoded bytes, not chars.
    val length = readUShort().toInt()
    val bytes = ByteArrayOutputStream(length + 2)
    // The length prefix is rebuilt so that DataInputStream.readUTF can decode the modified UTF-8.
    DataOutputStream(bytes).writeShort(length)
    bytes.write(readByteArray(length))
    return DataInputStream(ByteArrayInputStream(bytes.toByteArray())).readUTF()
}

fun Sink.writeUTF(string: String) {
    val bytes = ByteArrayOutputStream(string.length + 2)
    // Throws UTFDataFormatException if the encoding takes more than 65535 bytes.
    DataOutputStream(bytes).writeUTF(string)
    write(bytes.toByteArray())  // the length prefix is big-endian, as Sink writes shorts
}
