/*
 * Suspending action that sends one Unit to the channel, suspending until the channel accepts it.
 */
package ixlavik.ui.fiteditor

import kotlinx.coroutines.channels.Channel

private class CancelRetrievalSignaler(
    private val channel: Channel<Unit>
) : suspend () -> Unit {
    override suspend fun invoke() {
        channel.send(Unit)
    }
}
