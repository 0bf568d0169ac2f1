package ixlavik.esi

import eve.esi.sso.EveSso
import kotlin.test.Test
import kotlin.test.assertEquals

class EveSsoTokensTest {
    @Test
    fun `character name and id are read from the access token`() {
        val signIn = EveSso.signIn(listOf(EsiScopes.ReadSkills.id))
        val tokens = EveSsoTokens(signIn.accessToken, 0L, signIn.refreshToken, 0L)
        assertEquals(EveSso.CHARACTER_NAME, tokens.characterName)
        assertEquals(EveSso.CHARACTER_ID, tokens.characterId)
    }
}
