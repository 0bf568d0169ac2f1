/*
 * Suspending call that passes name and template's levelOfSkill reference to
 * IxlavikContext.skillSets.add.
 */
package ixlavik.ui.settings

import ixlavik.SkillSetHandle
import ixlavik.IxlavikContext

internal suspend fun addSkillSet(name: String, template: SkillSetHandle) =
    IxlavikContext.skillSets.add(name, template::levelOfSkill)
