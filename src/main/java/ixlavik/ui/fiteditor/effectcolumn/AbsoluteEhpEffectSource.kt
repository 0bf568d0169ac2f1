/*
 * Turns the summed absolute hit-point changes that applied effects make to one of a fit's defenses
 * into effective hit points for display. The constructor's defense function picks the ItemDefense,
 * and its hp property is the key into the applied effects.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.AttributeModifier
import eve.data.asHitPoints

import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense

class AbsoluteEhpEffectSource(
        description: String,
        private val defense: (Fit) -> ItemDefense
) : GenericDisplayedEffectSource(description) {

    override fun valueOrMissingText(
            fit: Fit,
            appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
            isCellDisplay: Boolean
    ): ValueOrMissing? {
        val defenseValue = defense(fit)
        // If no effect touches this hp property, there is nothing to show, so the result is null.
        val hpEffects = appliedEffects[defenseValue.hp] ?: return null

        // Only ADD and SUBTRACT are accepted, because a raw hit-point sum can be converted to EHP;
        // any other operation raises an error.
        if (hpEffects.any { it.operation != AttributeModifier.Operation.ADD && it.operation != AttributeModifier.Operation.SUBTRACT }) {
            error("absoluteEhpEffect called with non-absolute effect")
        }

        val cumulativeHp = cumulativeMagnitude(hpEffects, false) ?: return null
        // toEhp scales the raw hit-point sum by this defense's resistances.
        val cumulativeEhp = defenseValue.toEhp(cumulativeHp)

        return Value(asHitPoints(cumulativeEhp, true, isCellDisplay, true))
    }
}
