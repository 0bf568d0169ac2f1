/*
 * Suspending wrapper that forwards the handle to IxlavikContext.skillSets.delete.
 */
package ixlavik.ui.settings

import ixlavik.SkillSetHandle
import ixlavik.IxlavikContext

internal suspend fun deleteSkillSet(handle: SkillSetHandle) =
    IxlavikContext.skillSets.delete(handle)
