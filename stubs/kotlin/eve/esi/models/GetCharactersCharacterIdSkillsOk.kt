// Stand-in for the game's web API (generated client, not served by the registries): a character's
// trained skills.
package eve.esi.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No skill-point fields, unlike the service.
 */
@Serializable
data class GetCharactersCharacterIdSkillsOk(
    @SerialName("skills") val skills: List<GetCharactersCharacterIdSkillsSkill>,
)

@Serializable
data class GetCharactersCharacterIdSkillsSkill(
    @SerialName("skill_id") val skillId: Int,
    @SerialName("active_skill_level") val activeSkillLevel: Int,
)
