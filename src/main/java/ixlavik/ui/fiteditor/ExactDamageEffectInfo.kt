/*
 * Describes one incoming-damage entry of a given damage type and amount and adds it to a fit as a
 * damage effect. withAmount returns a new instance that keeps the index, enabled flag and damage
 * type and changes only the amount.
 */
package ixlavik.ui.fiteditor

import eve.data.DamageType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.setEnabled

/**
 * Incoming damage of [amount] per second of [damageType].
 */
class ExactDamageEffectInfo(
    index: Int,
    isEnabled: Boolean,
    override val amount: Int,
    val damageType: DamageType,
) : DamageEffectInfoWithVariableAmount(index, isEnabled) {
    override fun withAmount(amount: Int) =
        ExactDamageEffectInfo(index, isEnabled, amount, damageType)

    override fun addTo(scope: ModificationScope, targetFit: Fit, loadedFit: Fit?) {
        // Here the damage type comes before the amount, which is passed as a Double, unlike the
        // overload that takes a round count and a charge type.
        val effect = scope.addDamageEffect(targetFit, damageType, amount.toDouble(), index)
        scope.setEnabled(effect, isEnabled)
    }
}
