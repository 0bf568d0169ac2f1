package ixlavik.ui.fiteditor

import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.SkillSetHandle
import ixlavik.utils.PlainUndoRedoAction

/**
 * An item of the fit's skill set dropdown.
 */
sealed interface SkillSetDropdownItem {
    class SkillSetItem(val skillSetHandle: SkillSetHandle) : SkillSetDropdownItem
}

/**
 * The edit that makes the fit of [fitHandle] use the skill set of [skillSetHandle].
 */
fun setFitSkillSetAction(fitHandle: FitHandle, skillSetHandle: SkillSetHandle): PlainUndoRedoAction {
    // The previous skill set is read when the action is built, not when it runs. It is null if
    // there is no stored fit or its id matches no skill set, and undo then passes null.
    val previous = fitHandle.storedFit?.skillSetId?.let { IxlavikContext.skillSets.handleByIdOrNull(it) }
    return object : PlainUndoRedoAction() {
        override suspend fun plainPerform() = IxlavikContext.fits.setSkillSet(fitHandle, skillSetHandle)
        override suspend fun plainRevert() = IxlavikContext.fits.setSkillSet(fitHandle, previous)
    }
}
