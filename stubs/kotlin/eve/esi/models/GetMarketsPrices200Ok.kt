// Stand-in for the game's web API (generated client, not served by the registries): one entry of
// the market prices list.
package eve.esi.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unlike the service's entry, there is no adjusted price.
 */
@Serializable
data class GetMarketsPrices200Ok(
    @SerialName("type_id") val typeId: Int,
    @SerialName("average_price") val averagePrice: Double? = null,
)
