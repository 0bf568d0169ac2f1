/*
 * Duplicates output: each write and flush goes first to one stream and then to the other.
 */
package ixlavik.utils

import java.io.OutputStream

/**
 * Writes everything to both [first] and [second].
 */
class TeeOutputStream(private val first: OutputStream, private val second: OutputStream) : OutputStream() {
    override fun write(b: Int) {
        first.write(b)
        second.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        first.write(b, off, len)
        second.write(b, off, len)
    }

    override fun flush() {
        first.flush()
        second.flush()
    }

    override fun close() {
        // finally closes the second stream even when closing the first one throws. The first
        // exception still propagates unless closing the second stream throws too.
        try {
            first.close()
        } finally {
            second.close()
        }
    }
}
