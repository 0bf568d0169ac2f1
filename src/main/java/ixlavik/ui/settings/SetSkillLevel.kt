/*
 * Suspends while forwarding skill set, skill and level unchanged to
 * IxlavikContext.skillSets.setSkillLevel.
 */
package ixlavik.ui.settings

import eve.data.types.SkillType
import ixlavik.SkillSetHandle
import ixlavik.IxlavikContext

internal suspend fun setSkillLevel(skillSet: SkillSetHandle, skill: SkillType, level: Int) =
    IxlavikContext.skillSets.setSkillLevel(skillSet, skill, level)
