/*
 * Records an undoable swap of one remote module effect on a fit for another. Either side may be
 * null, which makes the edit a pure addition or a pure removal. Reverting runs the mirror of each
 * step in reverse order.
 */
package ixlavik.ui.fiteditor

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

internal class ModuleEffectReplacement(
    private val fit: Fit,
    private val removed: RemoteModuleEffectInfo?,
    private val added: RemoteModuleEffectInfo?,
) : FitEditingAction() {

    override fun FittingEngine.ModificationScope.performEdit() {
        removed?.let {
            // The removed effect is found by its stored index in the fit's module effect list, so
            // that index must still be current when the edit runs.
            val effect = fit.remoteEffects.allModule[removed.index]
            removeModuleEffect(fit, effect)
        }
        added?.let {
            // A null result from addModuleEffect means there was no room, and the edit fails with
            // the module's slot type. The charge and state are applied only after the effect
            // exists.
            val effect = addModuleEffect(fit, added.moduleType, added.index) ?: throw NoRoomForModuleEffectException(added.moduleType.slotType)
            added.chargeType?.let { setCharge(effect.module, it) }
            setState(effect.module, added.state)
        }
    }

    override fun FittingEngine.ModificationScope.revertEdit() {
        added?.let {
            val effect = fit.remoteEffects.allModule[added.index]
            removeModuleEffect(fit, effect)
        }
        removed?.let {
            // The `!!` asserts that re-adding at the original index succeeds, since the added
            // effect was just removed. A null there would throw.
            val effect = addModuleEffect(fit, removed.moduleType, removed.index)!!
            removed.chargeType?.let { setCharge(effect.module, it) }
            setState(effect.module, removed.state)
        }
    }
}
