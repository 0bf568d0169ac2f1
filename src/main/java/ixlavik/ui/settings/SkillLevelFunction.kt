/*
 * Returns levelOfSkill bound to the handle, as a plain function.
 */
package ixlavik.ui.settings

import eve.data.types.SkillType
import ixlavik.SkillSetHandle

internal fun skillLevelFunction(skillSet: SkillSetHandle): (SkillType) -> Int =
    skillSet::levelOfSkill
