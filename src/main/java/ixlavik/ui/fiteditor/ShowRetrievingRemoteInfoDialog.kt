/*
 * The helper launched beside each fetch waits, raises the shared dialog flag and then blocks on
 * the channel. Dismissing the dialog sends to that channel, so the helper returns and cancels the
 * fetch. If the fetch ends first, the helper is cancelled instead.
 */
package ixlavik.ui.fiteditor

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ixlavik.ui.widgets.InnerDialog
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun showRetrievingRemoteInfoDialog(
    cancelRetrievingRemoteInfoChannel: Channel<Unit>,
    showRetrievingRemoteInfoDialog: MutableState<Boolean>,
) {
    // Cancellation during this delay means the flag is never set, so fast fetches show no dialog.
    delay(200.milliseconds)
    showRetrievingRemoteInfoDialog.value = true

    try {
        cancelRetrievingRemoteInfoChannel.receive()
    } finally {
        // Also runs on cancellation, so the dialog closes whichever side finishes first.
        showRetrievingRemoteInfoDialog.value = false
    }
}

/**
 * Returns a function that awaits an item fetched from the game's web API, with a cancellable
 * "retrieving" dialog when it takes over 200 ms, and hands the item to its callback; a failed
 * fetch goes to [showError].
 */
@Composable
internal fun <T : Any> rememberRemoteItemRetrieval(showError: (String) -> Unit): (Deferred<T?>, (T) -> Unit) -> Unit {
    val coroutineScope = rememberCoroutineScope()
    val dialogShown = remember { mutableStateOf(false) }
    val cancelRetrieving = remember { Channel<Unit>() }
    if (dialogShown.value)
        InnerDialog(title = "Retrieving Item", onDismiss = { cancelRetrieving.trySend(Unit) }) {
            Text("Retrieving the linked item from the game server…")
        }
    return remember(showError) {
        { fetched, onItem ->
            coroutineScope.launch {
                val dialog = launch { showRetrievingRemoteInfoDialog(cancelRetrieving, dialogShown); fetched.cancel() }
                // A failed or cancelled fetch becomes null, just like a fetch that returns null.
                val item = runCatching { fetched.await() }.getOrNull()
                dialog.cancel()
                // A null from a cancelled fetch means the user dismissed the dialog, so no error
                // is shown.
                if (item != null) onItem(item)
                else if (!fetched.isCancelled) showError("Unable to retrieve the linked item")
            }
        }
    }
}
