/*
 * Builds the shared Ktor clients for the generated ESI API wrappers and adds helpers that call
 * them and decode the bodies. Every client gets the same user agent, a 10-second request timeout
 * and lenient JSON decoding. Only ESI_HTTP_CLIENT turns off expectSuccess, while the four API
 * clients keep the default. getMutatedType rebuilds a mutated module or drone from an item's
 * dynamic dogma data, returning null when the item cannot be matched to known data.
 */
package ixlavik.esi

import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.DroneType
import eve.data.types.ModuleType
import eve.esi.apis.DogmaApi
import eve.esi.apis.MarketApi
import eve.esi.apis.SkillsApi
import eve.esi.apis.StatusApi
import eve.esi.models.GetCharactersCharacterIdSkillsOk
import eve.esi.models.GetMarketsPrices200Ok

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json

import kotlin.time.Duration.Companion.seconds

import ixlavik.fits.mutatedWithDefaultName
import ixlavik.utils.httpClientEngineFactory

private const val USER_AGENT = "Ixlavik 1.9.14"

/**
 * With expectSuccess off, error statuses reach the caller as ordinary responses instead of being
 * thrown.
 */
val ESI_HTTP_CLIENT = HttpClient(httpClientEngineFactory) {
	configureHttpClient(expectSuccess = false)
}

val statusApi = StatusApi { configureHttpClient() }
val dogmaApi = DogmaApi { configureHttpClient() }
val marketApi = MarketApi { configureHttpClient() }
val skillsApi = SkillsApi { configureHttpClient() }

/**
 * ignoreUnknownKeys lets responses with fields the models lack still decode, and
 * explicitNulls=false lets missing nullable keys decode as null.
 */
private fun HttpClientConfig<*>.configureHttpClient(expectSuccess: Boolean = true) {
	this.expectSuccess = expectSuccess
	install(UserAgent) {
		agent = USER_AGENT
	}
	install(HttpTimeout) {
		requestTimeoutMillis = 10.seconds.inWholeMilliseconds
	}
	install(ContentNegotiation) {
		json(
			Json {
				ignoreUnknownKeys = true
				explicitNulls = false
			},
		)
	}
}

context(eveData: EveData)
suspend fun DogmaApi.getMutatedType(typeId: Int, itemId: Long): EveItemType? {
	// The generated call takes itemId before typeId.
	val response = getDogmaDynamicItemsTypeIdItemId(itemId, typeId, null, null)
	val dynamicItemData = response.body()
	
	// We have an interruption point, so ensure we are not cancelled
	currentCoroutineContext().ensureActive()

	// A mutator type missing from the mutaplasmid table yields null rather than an error.
	val mutaplasmid = eveData.mutaplasmidById[dynamicItemData.mutatorTypeId] ?: return null

	val sourceTypeId = dynamicItemData.sourceTypeId
	// The source type is tried as a module first, then as a drone, and null is returned if it is
	// neither.
	val type = eveData.moduleTypeOrNull(sourceTypeId)
		?: eveData.droneTypeOrNull(sourceTypeId)
		?: return null

	// Keep only the attributes that are known and present on the base type
	val valueByAttribute = dynamicItemData.dogmaAttributes
		.mapNotNull {
			val attribute = eveData.attributes.getOrNull(it.attributeId) ?: return@mapNotNull null
			// An attribute id unknown to eveData is dropped, and so is a known attribute that the
			// base type does not carry.
			if (type.attributeValues.has(attribute)) attribute to it.value else null
		}
		.toMap()

	// The lookup above only yields a module or drone type, so these two branches cover every case.
	return when (type) {
		is ModuleType -> type.mutatedWithDefaultName(mutaplasmid, valueByAttribute)
		is DroneType -> type.mutatedWithDefaultName(mutaplasmid, valueByAttribute)
	}
}

suspend fun SkillsApi.getCharacterSkills(ssoTokens: EveSsoTokens): GetCharactersCharacterIdSkillsOk {
	val response = getCharactersCharacterIdSkills(
		ssoTokens.characterId,
		null,
		null,
		ssoTokens.accessToken,
	)
	return response.body()
}

suspend fun MarketApi.getAllItemPrices(): List<GetMarketsPrices200Ok> {
	val response = getMarketsPrices(null, null)
	return response.body()
}
