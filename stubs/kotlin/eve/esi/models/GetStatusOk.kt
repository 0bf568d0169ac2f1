// Stand-in for the game's web API (generated client, not served by the registries): the server
// status model, with the field the project reads.
package eve.esi.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetStatusOk(
    @SerialName("players") val players: Int,
)
