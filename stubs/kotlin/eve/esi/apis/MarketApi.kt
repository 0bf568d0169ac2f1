// Stand-in for the game's web API (generated client; the service is a server, not rebuilt here):
// market prices, answered locally with an average price for each market type of the game data.
package eve.esi.apis

import eve.data.types.ChargeType
import eve.data.types.ShipType
import eve.esi.infrastructure.HttpResponse
import eve.esi.models.GetMarketsPrices200Ok
import io.ktor.client.HttpClientConfig

@Suppress("UNUSED_PARAMETER")
class MarketApi(httpClientConfig: HttpClientConfig<*>.() -> Unit = {}) {
    // Data source and ETag are ignored here, not sent.
    suspend fun getMarketsPrices(datasource: String?, ifNoneMatch: String?): HttpResponse<List<GetMarketsPrices200Ok>> =
        HttpResponse(
            standInEveData.itemTypes
                .filter { it.marketGroup != null }
                .map { type ->
                    val basePrice = when (type) {
                        is ShipType -> 20_000_000.0
                        is ChargeType -> 50.0
                        else -> 500_000.0
                    }
                    // Higher meta levels cost more; the id spreads prices of one kind over 0.5x-1.5x
                    val price = basePrice * (1 + (type.metaLevel ?: 0)) * (0.5 + (type.itemId % 101) / 100.0)
                    GetMarketsPrices200Ok(typeId = type.itemId, averagePrice = price)
                }
        )
}
