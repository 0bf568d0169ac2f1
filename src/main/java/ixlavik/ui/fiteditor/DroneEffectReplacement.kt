package ixlavik.ui.fiteditor

import ixlavik.fitting.DroneEffect
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope

/**
 * Replaces an existing [DroneEffect] for the given [fit] with a different one.
 * If this action is undone, it will restore the original effect verbatim. If this action is redone,
 * it will recreate the new effect.
 */
class DroneEffectReplacement(
    private val fit: Fit,
    private val removed: RemoteDroneEffectInfo?,
    private val added: RemoteDroneEffectInfo?,
) : FitEditingAction() {

    /**
     * Removal goes first so that the added effect's index refers to the list after the old effect
     * is gone.
     */
    override fun ModificationScope.performEdit() {
        if (removed != null) {
            // The effect is looked up by index at edit time rather than held, so it must still sit
            // at that position when this runs.
            val effect = fit.remoteEffects.allDrone[removed.index]
            removeDroneEffect(fit, effect)
        }
        if (added != null) {
            val effect = addDroneEffect(fit, added.droneType, added.size, added.index)
            setActive(effect.droneGroup, added.isActive)
        }
    }

    /**
     * Revert undoes in reverse order: the added effect is removed before the original is
     * re-created at its old index.
     */
    override fun ModificationScope.revertEdit() {
        if (added != null) {
            val effect = fit.remoteEffects.allDrone[added.index]
            removeDroneEffect(fit, effect)
        }
        if (removed != null) {
            val effect = addDroneEffect(fit, removed.droneType, removed.size, removed.index)
            setActive(effect.droneGroup, removed.isActive)
        }
    }
}
