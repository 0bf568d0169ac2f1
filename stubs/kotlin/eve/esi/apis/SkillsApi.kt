// Stand-in for the game's web API (generated client; the service is a server, not rebuilt here):
// a character's skills. Only the stand-in character of the sign-in stand-in has any; its level in
// each skill of the game data follows from the skill's id (0, untrained, is left out as the
// service does).
package eve.esi.apis

import eve.esi.infrastructure.HttpResponse
import eve.esi.models.GetCharactersCharacterIdSkillsOk
import eve.esi.models.GetCharactersCharacterIdSkillsSkill
import eve.esi.sso.EveSso
import io.ktor.client.HttpClientConfig

@Suppress("UNUSED_PARAMETER")
class SkillsApi(httpClientConfig: HttpClientConfig<*>.() -> Unit = {}) {
    // Data source and ETag are ignored here, not sent.
    suspend fun getCharactersCharacterIdSkills(
        characterId: Int,
        datasource: String?,
        ifNoneMatch: String?,
        token: String?,
    ): HttpResponse<GetCharactersCharacterIdSkillsOk> {
        EveSso.verify(token, characterId, "esi-skills.read_skills.v1")
        val skills = standInEveData.skillTypes
            .map { GetCharactersCharacterIdSkillsSkill(skillId = it.itemId, activeSkillLevel = it.itemId % 6) }
            .filter { it.activeSkillLevel > 0 }
        return HttpResponse(GetCharactersCharacterIdSkillsOk(skills))
    }
}
