// Stand-in for the game's web API (generated client, not served by the registries): a mutated
// ("dynamic") item: the mutaplasmid used, the item it was made from and its attribute values.
package eve.esi.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lacks the service's creator and dogma effects fields.
 */
@Serializable
data class GetDogmaDynamicItemsTypeIdItemIdOk(
    @SerialName("mutator_type_id") val mutatorTypeId: Int,
    @SerialName("source_type_id") val sourceTypeId: Int,
    @SerialName("dogma_attributes") val dogmaAttributes: List<GetDogmaDynamicItemsTypeIdItemIdDogmaAttribute>,
)

@Serializable
data class GetDogmaDynamicItemsTypeIdItemIdDogmaAttribute(
    @SerialName("attribute_id") val attributeId: Int,
    @SerialName("value") val value: Double,
)
