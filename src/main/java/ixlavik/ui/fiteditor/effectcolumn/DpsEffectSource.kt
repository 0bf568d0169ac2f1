/*
 * Computes the fractional DPS change that applied effects cause by combining a change in
 * activation duration with a change in a damage multiplier. The duration property comes from any
 * affected module through DpsDurationProperty, and the multiplier property comes from the
 * constructor's function. If either property is absent, or the duration has no effects, the result
 * is the missingText.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.AttributeModifier

import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

class DpsEffectSource(
        description: String,
        private val missingText: String,
        private val damageMultiplier: (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?
) : GenericDisplayedEffectSource(description){

    override fun valueOrMissingText(
            fit: Fit,
            appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
            isCellDisplay: Boolean
    ): ValueOrMissing? {
        val missing = Missing(missingText)
        val durationProperty = CommonEffectSources.anyAffectedModuleProperty(fit, appliedEffects.keys, DpsDurationProperty) ?: return missing
        val damageMultiplierProperty = damageMultiplier(fit, appliedEffects.keys) ?: return missing

        val durationEffects = appliedEffects[durationProperty] ?: return missing
        if (durationEffects.isEmpty()) {
            return missing
        }

        // A null sum returns null rather than the missing text.
        var durationMagnitude = cumulativeMagnitude(durationEffects, false) ?: return null
        // A percent change becomes a factor: a cumulative -10 gives 1.0 + -10 / 100 = 0.9.
        if (durationEffects.operation() == AttributeModifier.Operation.ADD_PERCENT) {
            durationMagnitude = 1.0 + durationMagnitude / 100.0
        }

        // Rate of fire varies inversely with duration, so a 0.9 factor gives about 1.111.
        val rofMagnitude = 1.0 / durationMagnitude

        val damageMultiplierEffects = appliedEffects[damageMultiplierProperty].orEmpty()
        // If no effect touches the multiplier, damage stays at a factor of 1.0.
        var damageMultiplierMagnitude = if (damageMultiplierEffects.isEmpty()) {
            1.0
        } else {
            cumulativeMagnitude(damageMultiplierEffects, false)
        } ?: return null

        if (damageMultiplierEffects.operation() == AttributeModifier.Operation.ADD_PERCENT) {
            damageMultiplierMagnitude = 1.0 + damageMultiplierMagnitude / 100.0
        }

        // Subtracting 1.0 turns the combined factor into a change: 1.111 × 1.1 − 1.0 ≈ 0.222, a
        // rise of about 22 percent.
        val dpsMagnitudeIncrease = rofMagnitude * damageMultiplierMagnitude - 1.0

        return Value(dpsMagnitudeIncrease.fractionText(isCellDisplay))
    }
}
