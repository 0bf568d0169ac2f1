/*
 * Serializable batch of events sent with one client id, written under the key client_id.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventPayload(
    @SerialName("client_id")
    val clientId: String,
    val events: List<Event>,
) {
    // Creates a payload holding a single event
    constructor(clientId: String, name: String, params: Map<String, String>) : this(
        clientId = clientId,
        events = listOf(Event(name, params)),
    )
}
