/*
 * Signs in through the EveSso test helper with the ReadSkills scope and wraps the returned tokens
 * in EveSsoTokens. It then checks that the character name and id come from the access token. It
 * also checks that refreshEveSsoTokens either returns new tokens carrying refresh and expiry times
 * or reports the server's error text.
 */
package ixlavik.esi

import eve.esi.sso.EveSso
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class EveSsoTokensTest {
    private fun signedInTokens(): EveSsoTokens {
        val signIn = EveSso.signIn(listOf(EsiScopes.ReadSkills.id))
        // Both timestamps start at zero, so any real time seen after a refresh must have been set
        // by the refresh itself.
        return EveSsoTokens(signIn.accessToken, 0L, signIn.refreshToken, 0L)
    }

    @Test
    fun `character name and id are read from the access token`() {
        val tokens = signedInTokens()
        assertEquals(EveSso.CHARACTER_NAME, tokens.characterName)
        assertEquals(EveSso.CHARACTER_ID, tokens.characterId)
    }

    @Test
    fun `refresh replaces the tokens and records when, or reports a failure`() = runBlocking {
        val tokens = signedInTokens()
        // Taken just before the refresh so the recorded refresh time can be checked against a
        // lower bound.
        val before = System.currentTimeMillis()
        val refreshed = refreshEveSsoTokens(tokens).result.value()
        assertNotEquals(tokens.accessToken, refreshed.accessToken)
        assertEquals(tokens.characterId, refreshed.characterId)
        assertTrue(refreshed.lastRefreshedUtcMillis >= before)
        assertTrue(refreshed.expirationUtcMillis > refreshed.lastRefreshedUtcMillis)

        // A refresh token the server rejects comes back as a failed result whose text holds the
        // "invalid_grant" code, rather than as a thrown exception.
        val failed = refreshEveSsoTokens(tokens.copy(refreshToken = "revoked")).result
        assertTrue(failed.isFailure)
        assertTrue("invalid_grant" in failed.failure())
    }
}
