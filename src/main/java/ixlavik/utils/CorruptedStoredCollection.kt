/*
 * Signals corruption as an IOException that carries only a message.
 */
package ixlavik.utils

import java.io.IOException

class CorruptedStoredCollection(message: String) : IOException(message)
