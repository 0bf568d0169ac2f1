/*
 * Binds the shared remote-effect fit actions to hostile effects, routing add, remove and listing
 * through the engine's hostile-effect calls.
 */
package ixlavik.ui.fiteditor

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.RemoteEffect

internal object HostileEffectFitActions : RemoteEffectFitActions() {
    override fun FittingEngine.ModificationScope.addRemoteEffect(
        targetFit: Fit,
        sourceFit: Fit,
        slotIndex: Int,
    ): RemoteEffect {
        return addHostileEffect(targetFit, sourceFit, slotIndex)
    }

    override fun FittingEngine.ModificationScope.removeRemoteEffect(remoteEffect: RemoteEffect) {
        // Removal reads the target fit from the effect, so callers pass only the effect.
        removeHostileEffect(remoteEffect.target, remoteEffect)
    }

    override val Fit.effects: List<RemoteEffect>
        get() = remoteEffects.hostile.allExcludingAuxiliary
}
