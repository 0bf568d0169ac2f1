/*
 * Records a drone-based incoming damage effect so it can be rebuilt later: its list position,
 * enabled flag, drone count and drone type.
 */
package ixlavik.ui.fiteditor

import eve.data.types.DroneType
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.setEnabled

class DroneDamageEffectInfo(
    index: Int,
    isEnabled: Boolean,
    override val amount: Int,
    val droneType: DroneType,
) : DamageEffectInfoWithVariableAmount(index, isEnabled) {

    /**
     * The index is the effect's position in the fit's incoming damage list; amount and droneType
     * come from its drone group.
     */
    constructor(effect: DamageEffect.Drone)
            : this(effect.fit.incomingDamage.effects.indexOf(effect), effect.enabled, effect.droneGroup.size, effect.droneGroup.type)

    override fun withAmount(amount: Int) =
        DroneDamageEffectInfo(index, isEnabled, amount, droneType)

    override fun addTo(scope: ModificationScope, targetFit: Fit, loadedFit: Fit?) {
        // loadedFit is ignored here. The effect is reinserted at the saved index, then given the
        // saved enabled state.
        val effect = scope.addDamageEffect(targetFit, amount, droneType, index)
        scope.setEnabled(effect, isEnabled)
    }
}
