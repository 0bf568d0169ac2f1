/*
 * Lets results computed with onBackgroundThread be read synchronously, including through property
 * delegation, blocking the caller until the value is ready.
 */
package ixlavik.utils

import java.util.concurrent.CancellationException
import kotlin.reflect.KProperty
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

inline fun <R> runCatchingExceptCancellation(block: () -> R): Result<R> {
    return try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

fun <T> Deferred<T>.getOrWaitForCompleted(): T =
    if (isCompleted) getCompleted()
    else runBlocking { await() }

operator fun <T> Deferred<T>.getValue(thisRef: Any?, property: KProperty<*>) =
    getOrWaitForCompleted()

fun <R> onBackgroundThread(block: () -> R) =
    GlobalScope.async(Dispatchers.Default) { block() }
