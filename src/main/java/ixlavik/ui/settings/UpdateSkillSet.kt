package ixlavik.ui.settings

import eve.esi.models.GetCharactersCharacterIdSkillsOk
import ixlavik.SkillSetHandle
import ixlavik.IxlavikContext
import ixlavik.esi.EveSsoTokens

// Updates the given skill set from the ESI skill info, or adds a new one when there is none to update
internal suspend fun updateSkillSet(
    skillSetToUpdate: SkillSetHandle?,
    skillInfo: GetCharactersCharacterIdSkillsOk,
    tokens: EveSsoTokens
) {
    val skillSets = IxlavikContext.skillSets
    // An existing set gets only its levels replaced; its name and identity stay.
    if (skillSetToUpdate != null) {
        skillSets.setSkillLevels(skillSetToUpdate, skillInfo.skillTypesAndLevels())
    } else {
        // The new set takes both tokens and skills, so the token step below is skipped.
        skillSets.add(tokens, skillInfo)
        return
    }

    // Tokens are stored after the levels, and only when an existing set was updated.
    skillSets.setEveSsoTokens(skillSetToUpdate, tokens)
}
