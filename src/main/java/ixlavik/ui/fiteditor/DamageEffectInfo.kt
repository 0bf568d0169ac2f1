/*
 * Identifies one incoming damage effect by its position in the fit's incomingDamage.effects.
 * Subclasses define how it is added, and they may name a fit to load.
 */
package ixlavik.ui.fiteditor

import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

sealed class DamageEffectInfo(
    val index: Int,
    val isEnabled: Boolean
) {
    open val fitHandleToLoad: FitHandle? = null
    abstract fun addTo(scope: FittingEngine.ModificationScope, targetFit: Fit, loadedFit: Fit?)

    fun removeFrom(scope: FittingEngine.ModificationScope, fit: Fit) {
        scope.removeDamageEffect(fit, fit.incomingDamage.effects[index])
    }
}
