/*
 * Polls the server status endpoint in an endless loop and publishes each outcome, success or
 * caught exception, as the produced state.
 */
package ixlavik.ui

import androidx.compose.runtime.ProduceStateScope
import eve.esi.models.GetStatusOk
import kotlinx.coroutines.delay
import ixlavik.esi.statusApi
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

internal suspend fun ProduceStateScope<Result<GetStatusOk>?>.tranquilityStatusLoop() {
    // The first request waits two seconds, and the loop runs until the producing coroutine is
    // cancelled.
    delay(2.seconds)
    while (true) {
        val status = runCatching {
            statusApi.getStatus(null, null).body()
        }
        value = status
        // Retry sooner after a failed request
        delay(if (status.isSuccess) 5.minutes else 10.seconds)
    }
}
