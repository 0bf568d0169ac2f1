package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun showRetrievingRemoteInfoDialog(
    cancelRetrievingRemoteInfoChannel: Channel<Unit>,
    showRetrievingRemoteInfoDialog: MutableState<Boolean>,
) {
    // The delay keeps the dialog from flashing when the remote info arrives within 200 ms;
    // cancellation during the delay means it never shows.
    delay(200.milliseconds)
    showRetrievingRemoteInfoDialog.value = true

    try {
        cancelRetrievingRemoteInfoChannel.receive()
    } finally {
        // Runs on both a received signal and coroutine cancellation, so the dialog always closes.
        showRetrievingRemoteInfoDialog.value = false
    }
}
