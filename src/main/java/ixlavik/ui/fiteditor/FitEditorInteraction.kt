package ixlavik.ui.fiteditor

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * A request to the fit editor from elsewhere in its window.
 */
sealed interface FitEditorInteraction {
    /** Select the incoming damage section. */
    data object FocusIncomingDamage : FitEditorInteraction
}

/**
 * Carries [FitEditorInteraction]s to the fit editor that collects [interactions].
 */
class FitEditorInteractionSource {
    /**
     * Conflated: only the latest unread request is kept, so trySend never fails for lack of room
     * and an older unread request is dropped.
     */
    private val channel = Channel<FitEditorInteraction>(Channel.CONFLATED)

    fun trySend(interaction: FitEditorInteraction) = channel.trySend(interaction)

    /**
     * receiveAsFlow delivers each request to only one collector.
     */
    val interactions: Flow<FitEditorInteraction> = channel.receiveAsFlow()
}
