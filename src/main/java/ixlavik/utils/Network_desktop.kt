/*
 * Treats I/O errors and unresolved addresses as retryable network failures.
 */
package ixlavik.utils

import java.io.IOException
import java.nio.channels.UnresolvedAddressException

fun isNetworkException(e: Exception): Boolean {
    return e is IOException || e is UnresolvedAddressException
}
