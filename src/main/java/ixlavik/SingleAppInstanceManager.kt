/*
 * Makes sure only one process of the application runs, using an exclusive lock on a file named
 * after the application in the temp directory. The process that gets the lock opens a loopback
 * server socket on a free port and writes that port into the lock file. A later process that fails
 * to lock reads the port, connects, and sends a protocol version and a bring-to-front command,
 * then gets false. Listening runs on a daemon thread, and a shutdown hook closes the socket and
 * releases the lock.
 */
package ixlavik

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock

import kotlin.concurrent.thread
import kotlin.io.use

import ixlavik.utils.data

object SingleAppInstanceManager {
    /**
     * Written ahead of the port, so that a reader can reject a file whose first int is anything
     * else.
     */
    private const val LOCK_FILE_MAGIC_NUMBER = 0xC0DE
    private const val PROTOCOL_VERSION = 1

    private const val COMMAND_BRING_TO_FRONT = 1

    private var lockFile: RandomAccessFile? = null
    private var lock: FileLock? = null

    private var serverSocket: ServerSocket? = null
    private var bringToFront: (() -> Unit)? = null

    /**
     * Set by close on the shutdown hook thread and read by the listener thread, hence volatile.
     */
    @Volatile
    private var closed: Boolean = false

    fun ensureFirstAppInstance(applicationName: String): Boolean {
        val file = File(System.getProperty("java.io.tmpdir"), "$applicationName.lock")
        lockFile = RandomAccessFile(file, "rw")
        // tryLock returns null at once when another process holds the lock. On success lockFile
        // stays open, since closing its channel would release the lock.
        lock = lockFile!!.channel.tryLock()

        // If locking failed, we are not the first instance. Let the first instance know we're here.
        if (lock == null) {
            try {
                val port = readPortFromLockFile(lockFile!!)
                lockFile?.close()
                signalExistingInstance(port)
            } catch (ex: IOException) {
                lockFile?.close()
                ex.printStackTrace()
            }
            return false
        }

        thread(isDaemon = true) {
            // Set up the serverSocket to listen for messages from newly started instances
            // If someone tries to start another app instance,
            // this socket will receive a command that makes us bring the window to the front.
            serverSocket = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
            // Port 0 in the constructor above lets the system pick a free port, which is read back
            // here; binding to loopback takes only local connections.
            val port = serverSocket!!.localPort
            writePortToLockFile(lockFile!!, port)
            listenToIncomingCommands()
        }

        // thread(start = false) builds a thread without starting it, which is the form
        // addShutdownHook takes.
        Runtime.getRuntime().addShutdownHook(thread(start = false) { close() })

        return true
    }

    /**
     * Until this is called, bring-to-front commands are read and ignored. The callback runs on the
     * listener thread, not on the caller's thread.
     */
    fun setBringToFrontCallback(bringToFront: () -> Unit) {
        this.bringToFront = bringToFront
    }

    private fun writePortToLockFile(file: RandomAccessFile, port: Int) {
        // Truncates older content, then writes two big-endian ints, the magic number and then the
        // port; sync pushes them to the device for the other process to read.
        file.setLength(0)
        file.writeInt(LOCK_FILE_MAGIC_NUMBER)
        file.writeInt(port)
        file.fd.sync()
    }

    private fun readPortFromLockFile(file: RandomAccessFile): Int {
        // Reads from the start whatever the file pointer is; a wrong first int throws
        // IllegalStateException.
        file.seek(0)

        if (file.readInt() != LOCK_FILE_MAGIC_NUMBER) {
            throw IllegalStateException("Corrupt lock file")
        }

        return file.readInt()
    }

    private fun listenToIncomingCommands() {
        while (!closed) {
            try {
                val currentServer = serverSocket ?: break

                val socket = currentServer.accept()
                // use closes each connection after one command, also on the early return for a
                // wrong version.
                socket.use { s ->
                    val input = s.getInputStream().data()

                    val version = input.readInt()
                    if (version != PROTOCOL_VERSION) {
                        System.err.println("Received unexpected version number via socket: $version")
                        return@use
                    }

                    val command = input.readInt()
                    when (command) {
                        COMMAND_BRING_TO_FRONT -> {
                            bringToFront?.invoke()
                        }
                        else -> {
                            System.err.println("Received unknown command via socket: $command")
                        }
                    }
                }
            } catch (ex: Exception) {
                // close sets closed before it closes the socket, so the exception that ends accept
                // during shutdown is not printed and the loop then stops.
                if (!closed) {
                    ex.printStackTrace()
                }
            }
        }
    }

    private fun signalExistingInstance(port: Int) {
        // Writes the two ints in the order the listener reads them: protocol version, then
        // command.
        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
            val output = socket.getOutputStream().data()
            output.writeInt(PROTOCOL_VERSION)
            output.writeInt(COMMAND_BRING_TO_FRONT)
            output.flush()
        }
    }

    private fun close() {
        if (closed) return

        try {
            // Set first, so that the listener treats the exception from the closing socket as
            // shutdown.
            closed = true

            serverSocket?.close()

            lock?.release()

            lockFile?.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
