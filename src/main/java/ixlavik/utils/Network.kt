/*
 * Runs a suspending request until it succeeds, returning a failed Result only for exceptions the
 * predicate rejects; retryable ones are waited out and retried without limit.
 */
package ixlavik.utils

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Uses isNetworkException as the predicate and waits 30 seconds between attempts by default.
 */
suspend fun <T> sendRequestWithRetry(
    delay: Duration = 30.seconds,
    onFirstException: (e: Exception) -> Unit = {},
    request: suspend () -> T,
): Result<T> {
    return sendRequestWithRetry(delay, ::isNetworkException, onFirstException, request)
}

suspend fun <T> sendRequestWithRetry(
    delay: Duration = 10.seconds,
    retryWhenThrown: (e: Exception) -> Boolean,
    onFirstException: (e: Exception) -> Unit,
    request: suspend () -> T,
): Result<T> {
    // Makes onFirstException fire just once, on the first retryable failure.
    var first = true

    while (true) {
        try {
            return Result.success(request())
        } catch (e: Exception) {
            if (retryWhenThrown(e).not()) {
                return Result.failure(e)
            } else if (first) {
                first = false
                onFirstException(e)
            }

            kotlinx.coroutines.delay(delay)
        }
    }
}
