/*
 * Undoable swap of one damage effect on targetFit for another, where either side may be null.
 * Perform and revert apply the same remove-then-add steps in one modifyAndSave block, with the two
 * roles exchanged.
 */
package ixlavik.ui.fiteditor

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.utils.PlainUndoRedoAction

class DamageEffectReplacement(
    private val targetFit: Fit,
    private val removed: DamageEffectInfo?,
    private val added: DamageEffectInfo?,
) : PlainUndoRedoAction() {

    override suspend fun plainPerform() {
        val fitHandle = added?.fitHandleToLoad
        // The fit named by the effect being added is looked up before the block opens. It stays
        // null when there is no added effect or it names no fit.
        val loadedFit = if (fitHandle != null) IxlavikContext.fits.engineFitOf(fitHandle) else null
        IxlavikContext.fits.modifyAndSave {
            removed?.removeFrom(this, targetFit)
            added?.addTo(this, targetFit, loadedFit)
        }
    }

    override suspend fun plainRevert() {
        val fitHandle = removed?.fitHandleToLoad
        val loadedFit = if (fitHandle != null) IxlavikContext.fits.engineFitOf(fitHandle) else null
        IxlavikContext.fits.modifyAndSave {
            added?.removeFrom(this, targetFit)
            removed?.addTo(this, targetFit, loadedFit)
        }
    }
}
