package ixlavik.esi

import eve.esi.sso.EveSso
import ixlavik.utils.ValueOrError

class EveSsoTokensRefresh(val result: ValueOrError<EveSsoTokens, String>)

/**
 * Exchanges the refresh token for new tokens at the single sign-on service. Never throws: a
 * failure is returned in the result.
 */
suspend fun refreshEveSsoTokens(tokens: EveSsoTokens): EveSsoTokensRefresh {
    val result: ValueOrError<EveSsoTokens, String> = try {
        val response = EveSso.refresh(tokens.refreshToken)
        // The time is read after the response arrives, so the expiry counts from receipt.
        val now = System.currentTimeMillis()
        ValueOrError.success(
            EveSsoTokens(
                accessToken = response.accessToken,
                expirationUtcMillis = now + response.expiresInSeconds * 1000,
                refreshToken = response.refreshToken,
                lastRefreshedUtcMillis = now,
            )
        )
    } catch (exception: Exception) {
        // This reads "IOException null" when the exception has no message.
        ValueOrError.failure("${exception::class.simpleName} ${exception.message}")
    }
    return EveSsoTokensRefresh(result)
}
