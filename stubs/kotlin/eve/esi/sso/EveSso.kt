// Stand-in for the game's single sign-on service (a server, not rebuilt here). It signs in one
// stand-in character, and issues and refreshes its tokens in the service's shape: the access token
// is a JWT whose claims name the character ("sub" = "CHARACTER:EVE:<id>", "name") and list the
// granted scopes ("scp"); it is not signed.
package eve.esi.sso

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object EveSso {
    const val CHARACTER_ID = 90000001
    const val CHARACTER_NAME = "Stand-in Pilot"
    private const val ACCESS_TOKEN_LIFETIME_SECONDS = 1199L
    private const val REFRESH_TOKEN_PREFIX = "stand-in-refresh."

    class TokenResponse(val accessToken: String, val expiresInSeconds: Long, val refreshToken: String)

    class SsoException(message: String) : Exception(message)

    /** Signs the stand-in character in (the service does this in the browser) with the given scopes. */
    fun signIn(scopes: List<String>): TokenResponse = issueTokens(scopes)

    /** Exchanges a refresh token this service issued for new tokens with the same scopes. */
    fun refresh(refreshToken: String): TokenResponse {
        /**
         * Scopes are read back from the token itself, so any token of this shape is accepted.
         */
        val scopes = runCatching {
            val encodedScopes = refreshToken.removePrefix(REFRESH_TOKEN_PREFIX).substringBefore('.')
            require(refreshToken.startsWith(REFRESH_TOKEN_PREFIX) && encodedScopes.isNotEmpty())
            String(Base64.getUrlDecoder().decode(encodedScopes)).split(' ')
        }.getOrElse { throw SsoException("invalid_grant: Invalid refresh token") }
        return issueTokens(scopes)
    }

    /** Checks, as the web API does, that an access token is current and grants [scope] for [characterId]. */
    fun verify(accessToken: String?, characterId: Int, scope: String) {
        // Only the middle part is decoded, so an unsigned token is accepted, unlike the real web
        // API, which rejects tokens the service did not sign.
        val claims = accessToken?.let { runCatching { claimsOf(it) }.getOrNull() }
            ?: throw SsoException("authentication failure: no valid token")
        if (claims["sub"]?.jsonPrimitive?.content != "CHARACTER:EVE:$characterId")
            throw SsoException("token is not for character $characterId")
        if (claims["exp"]!!.jsonPrimitive.long * 1000 < System.currentTimeMillis())
            throw SsoException("token is expired")
        if (claims["scp"]!!.jsonArray.none { it.jsonPrimitive.content == scope })
            throw SsoException("token is not valid for scope(s): $scope")
    }

    private fun issueTokens(scopes: List<String>): TokenResponse {
        val claims = buildJsonObject {
            put("sub", "CHARACTER:EVE:$CHARACTER_ID")
            put("name", CHARACTER_NAME)
            putJsonArray("scp") { scopes.forEach { add(it) } }
            put("exp", System.currentTimeMillis() / 1000 + ACCESS_TOKEN_LIFETIME_SECONDS)
            put("jti", UUID.randomUUID().toString())
        }
        val accessToken = listOf("""{"alg":"none","typ":"JWT"}""", claims.toString(), "")
            .joinToString(".") { encode(it) }
        val refreshToken = REFRESH_TOKEN_PREFIX + encode(scopes.joinToString(" ")) + "." + UUID.randomUUID()
        return TokenResponse(accessToken, ACCESS_TOKEN_LIFETIME_SECONDS, refreshToken)
    }

    private fun encode(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    private fun claimsOf(accessToken: String): JsonObject =
        Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(accessToken.split('.')[1]))).jsonObject
}
