/*
 * Undoable module swap that removes one ModuleInfo and fits another. Either may be null, and
 * revertEdit undoes the steps in reverse order.
 */
package ixlavik.ui.fiteditor

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

internal class ModuleReplacement(
    private val fit: Fit,
    private val removedModuleInfo: ModuleInfo?,
    private val fitModuleInfo: ModuleInfo?,
) : FitEditingAction() {

    override fun FittingEngine.ModificationScope.performEdit() {
        removedModuleInfo?.removeFrom(this, fit)
        fitModuleInfo?.fitTo(this, fit)
    }

    override fun FittingEngine.ModificationScope.revertEdit() {
        fitModuleInfo?.removeFrom(this, fit)
        removedModuleInfo?.fitTo(this, fit)
    }
}
