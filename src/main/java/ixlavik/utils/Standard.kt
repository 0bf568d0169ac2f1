/*
 * Provides a conditional receiver transform and the current wall-clock time in epoch milliseconds.
 */
package ixlavik.utils

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

internal inline fun <T : R, R> T.applyIf(
    condition: Boolean,
    block: T.() -> R,
): R =
    if (condition) {
        block()
    } else {
        // A false condition returns the receiver itself, allowed because T extends R.
        this
    }

/**
 * Returns the current System time in milliseconds.
 */
@OptIn(ExperimentalTime::class)
fun currentTimeMillis(): Long =
    Clock.System.now().toEpochMilliseconds()
