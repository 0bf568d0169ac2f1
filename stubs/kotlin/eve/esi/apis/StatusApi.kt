// Stand-in for the game's web API (generated client; the service is a server, not rebuilt here):
// the server status, answered locally with a player count.
package eve.esi.apis

import eve.esi.infrastructure.HttpResponse
import eve.esi.models.GetStatusOk
import io.ktor.client.HttpClientConfig

@Suppress("UNUSED_PARAMETER")
class StatusApi(httpClientConfig: HttpClientConfig<*>.() -> Unit = {}) {
    suspend fun getStatus(datasource: String?, ifNoneMatch: String?): HttpResponse<GetStatusOk> =
        HttpResponse(GetStatusOk(players = STAND_IN_PLAYERS))

    private companion object {
        // Fixed, unlike the service's live count.
        const val STAND_IN_PLAYERS = 23_517
    }
}
