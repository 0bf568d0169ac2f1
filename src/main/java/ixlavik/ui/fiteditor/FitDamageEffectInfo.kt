package ixlavik.ui.fiteditor

import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.setEnabled

/**
 * Incoming damage from [amount] ships of the fit of [fitHandle], which is loaded before the effect
 * is added.
 */
class FitDamageEffectInfo(
    index: Int,
    isEnabled: Boolean,
    override val amount: Int,
    val fitHandle: FitHandle,
) : DamageEffectInfoWithVariableAmount(index, isEnabled) {
    /**
     * Tells the caller which fit to load. addTo then receives that fit as loadedFit.
     */
    override val fitHandleToLoad: FitHandle get() = fitHandle

    override fun withAmount(amount: Int) =
        FitDamageEffectInfo(index, isEnabled, amount, fitHandle)

    override fun addTo(scope: ModificationScope, targetFit: Fit, loadedFit: Fit?) {
        // loadedFit must be the loaded fit of fitHandle. A null value throws here.
        val effect = scope.addDamageEffect(targetFit, amount, loadedFit!!, index)
        scope.setEnabled(effect, isEnabled)
    }
}
