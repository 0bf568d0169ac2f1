/*
 * Describes one incoming-damage entry made of rounds of a charge and adds it to a fit as a damage
 * effect. withAmount returns a new instance with a different round count and the same index,
 * enabled flag and charge type.
 */
package ixlavik.ui.fiteditor

import eve.data.types.ChargeType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.setEnabled

/**
 * Incoming damage from [amount] rounds of [chargeType].
 */
class AmmoDamageEffectInfo(
    index: Int,
    isEnabled: Boolean,
    override val amount: Int,
    val chargeType: ChargeType,
) : DamageEffectInfoWithVariableAmount(index, isEnabled) {
    override fun withAmount(amount: Int) =
        AmmoDamageEffectInfo(index, isEnabled, amount, chargeType)

    override fun addTo(scope: ModificationScope, targetFit: Fit, loadedFit: Fit?) {
        // The effect is added first, then enabled or disabled to match isEnabled; loadedFit is not
        // used.
        val effect = scope.addDamageEffect(targetFit, amount, chargeType, index)
        scope.setEnabled(effect, isEnabled)
    }
}
