package ixlavik.esi

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A character's single sign-on tokens. The character's name and id are not stored: they are read
 * from the claims of the access token (a JWT).
 */
data class EveSsoTokens(
    val accessToken: String,
    val expirationUtcMillis: Long,
    val refreshToken: String,
    val lastRefreshedUtcMillis: Long,
) {
    /**
     * Decoded once, on the first read of characterName or characterId.
     */
    private val claims: JsonObject by lazy {
        // Element 1 of header.payload.signature is the Base64url-encoded JSON payload.
        val payload = accessToken.split('.')[1]
        Json.parseToJsonElement(Base64.getUrlDecoder().decode(payload).decodeToString()).jsonObject
    }

    /**
     * Throws when the claim is missing.
     */
    val characterName: String
        get() = claims["name"]!!.jsonPrimitive.content

    // The subject claim reads "CHARACTER:EVE:<id>"
    val characterId: Int
        get() = claims["sub"]!!.jsonPrimitive.content.substringAfterLast(':').toInt()
}
