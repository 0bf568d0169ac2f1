// Stand-in for the game's web API (generated client; the service is a server, not rebuilt here):
// mutated ("dynamic") items. It answers every item link with an item mutated by one of the game
// data's mutaplasmids: one that can mutate the linked type if there is one, else one picked by the
// item id; each mutated attribute gets a value in the mutaplasmid's range, drawn from the item id.
package eve.esi.apis

import eve.esi.infrastructure.HttpResponse
import eve.esi.models.GetDogmaDynamicItemsTypeIdItemIdDogmaAttribute
import eve.esi.models.GetDogmaDynamicItemsTypeIdItemIdOk
import io.ktor.client.HttpClientConfig
import kotlin.random.Random

@Suppress("UNUSED_PARAMETER")
class DogmaApi(httpClientConfig: HttpClientConfig<*>.() -> Unit = {}) {
    // Data source and ETag are ignored here; the generated client sends them with the request.
    suspend fun getDogmaDynamicItemsTypeIdItemId(
        itemId: Long,
        typeId: Int,
        datasource: String?,
        ifNoneMatch: String?,
    ): HttpResponse<GetDogmaDynamicItemsTypeIdItemIdOk> {
        val eveData = standInEveData
        val mutaplasmids = eveData.mutaplasmidById.values.sortedBy { it.id }
            .let { all -> all.filter { typeId in it.targetTypeIds }.ifEmpty { all } }
        if (mutaplasmids.isEmpty()) throw NoSuchElementException("Dynamic item $itemId not found")
        val random = Random(itemId)
        val mutaplasmid = mutaplasmids[random.nextInt(mutaplasmids.size)]
        val sourceTypeId = typeId.takeIf { it in mutaplasmid.targetTypeIds } ?: mutaplasmid.targetTypeIds.min()
        val sourceType = eveData.itemType(sourceTypeId)
        val attributes = mutaplasmid.attributes
            .filter { sourceType.attributeValues.has(it) }
            .map { attribute ->
                val range = mutaplasmid.valueRange(sourceType, attribute)!!
                val value = range.start + random.nextDouble() * (range.endInclusive - range.start)
                GetDogmaDynamicItemsTypeIdItemIdDogmaAttribute(attributeId = attribute.id, value = value)
            }
        return HttpResponse(GetDogmaDynamicItemsTypeIdItemIdOk(mutaplasmid.id, sourceTypeId, attributes))
    }
}
