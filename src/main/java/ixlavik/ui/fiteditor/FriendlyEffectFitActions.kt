/*
 * Binds the shared remote-effect fit actions to friendly effects, so adding, removing and listing
 * all go through the engine's friendly-effect calls.
 */
package ixlavik.ui.fiteditor

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.RemoteEffect

internal object FriendlyEffectFitActions : RemoteEffectFitActions() {
    override fun FittingEngine.ModificationScope.addRemoteEffect(
        targetFit: Fit,
        sourceFit: Fit,
        slotIndex: Int,
    ): RemoteEffect {
        return addFriendlyEffect(targetFit, sourceFit, slotIndex)
    }

    /**
     * The target comes from the effect itself, so removal needs no separate fit argument.
     */
    override fun FittingEngine.ModificationScope.removeRemoteEffect(remoteEffect: RemoteEffect) {
        removeFriendlyEffect(remoteEffect.target, remoteEffect)
    }

    override val Fit.effects: List<RemoteEffect>
        get() = remoteEffects.friendly.allExcludingAuxiliary
}
