/*
 * Builds undoable actions that add, remove or toggle a fit's remote effects, leaving the effect
 * list and the engine-level add and remove to subclasses. Adding and removing share one
 * replacement action, which stores the effect's source handle and enabled flag so that undo can
 * rebuild it at the same slot. All work runs inside modifyAndSave.
 */
package ixlavik.ui.fiteditor

import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.RemoteEffect
import ixlavik.utils.PlainUndoRedoAction

abstract class RemoteEffectFitActions {

    abstract val Fit.effects: List<RemoteEffect>

    abstract fun FittingEngine.ModificationScope.addRemoteEffect(
        targetFit: Fit,
        sourceFit: Fit,
        slotIndex: Int
    ): RemoteEffect

    abstract fun FittingEngine.ModificationScope.removeRemoteEffect(remoteEffect: RemoteEffect)

    /**
     * The new effect goes at the end: its slot is the current count, so a fit with 3 effects adds
     * at slot 3.
     */
    fun addRemoteEffectAction(fit: Fit, sourceFitHandle: FitHandle): PlainUndoRedoAction {
        return RemoteEffectReplacement(
            fit = fit,
            slotIndex = fit.effects.size,
            removed = null,
            added = RemoteEffectInfo(sourceFitHandle, isEnabled = true),
        )
    }

    fun removeRemoteFitEffectAction(fit: Fit, slotIndex: Int): PlainUndoRedoAction {
        val currentEffect = fit.effects[slotIndex]
        // Keeps the source as a handle plus its current enabled state, so undo re-adds the effect
        // exactly as it was.
        val currentSourceFitHandle = IxlavikContext.fits.handleOf(currentEffect.source)
        return RemoteEffectReplacement(
            fit = fit,
            slotIndex = slotIndex,
            removed = RemoteEffectInfo(currentSourceFitHandle, currentEffect.enabledState.value),
            added = null,
        )
    }

    fun toggleRemoteFitEffectEnabledAction(fit: Fit, slotIndex: Int): PlainUndoRedoAction {
        val remoteEffect = fit.effects[slotIndex]
        // Fixed once, so perform sets this state and revert sets its opposite, rather than each
        // call flipping whatever is current.
        val newState = !remoteEffect.enabledState.value
        return object : PlainUndoRedoAction() {
            override suspend fun plainPerform() {
                IxlavikContext.fits.modifyAndSave {
                    setEnabled(fit.effects[slotIndex], newState)
                }
            }

            override suspend fun plainRevert() {
                IxlavikContext.fits.modifyAndSave {
                    setEnabled(fit.effects[slotIndex], !newState)
                }
            }
        }
    }

    /**
     * Replaces the remote effect at [slotIndex] of [fit]; a `null` [removed] or [added] means nothing is
     * removed or added, respectively.
     */
    private inner class RemoteEffectReplacement(
        private val fit: Fit,
        private val slotIndex: Int,
        private val removed: RemoteEffectInfo?,
        private val added: RemoteEffectInfo?,
    ) : PlainUndoRedoAction() {

        override suspend fun plainPerform() {
            // Resolved before entering the modification scope; the !! below assumes this yields a
            // fit whenever added is set.
            val addedFit = added?.let { IxlavikContext.fits.engineFitOf(it.fitHandle) }
            IxlavikContext.fits.modifyAndSave {
                // Removing first frees the slot, so the added effect lands at the same index.
                if (removed != null) removeRemoteEffect(fit.effects[slotIndex])
                if (added != null) setEnabled(addRemoteEffect(fit, addedFit!!, slotIndex), added.isEnabled)
            }
        }

        override suspend fun plainRevert() {
            val removedFit = removed?.let { IxlavikContext.fits.engineFitOf(it.fitHandle) }
            IxlavikContext.fits.modifyAndSave {
                // Reverses perform: the added effect comes out first, then the removed one goes
                // back in at that slot.
                if (added != null) removeRemoteEffect(fit.effects[slotIndex])
                if (removed != null) setEnabled(addRemoteEffect(fit, removedFit!!, slotIndex), removed.isEnabled)
            }
        }

    }
}
