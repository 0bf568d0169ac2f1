/*
 * Defines the fixed set of effect sources shown for boosters. The first two read a property of the
 * booster itself and format it. The last two are built through AppliedEffectSource and
 * CommonEffectSources and look at the fit's modules and missiles instead.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.millisAsTime
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.Module

/**
 * Available Booster effect sources.
 */
internal object BoosterEffectSources {
    /**
     * Uses the one-argument formatter, so the text is the same whether or not it is shown in a
     * cell.
     */
    val DURATION = BoosterPropertyEffectSource(
        Booster::duration,
        description = "duration",
        formatValue = { value: Double -> value.millisAsTime() }
    )

    val SIDE_EFFECT_CHANCE = BoosterPropertyEffectSource(
        Booster::sideEffectChance,
        description = "chance of side effect",
        formatValue = { value: Double, isCellDisplay: Boolean -> value.fractionText(isCellDisplay, false) }
    )

    /**
     * The lambda returns whatever anyAffectedModuleProperty finds among the fit's modules for
     * stabilizeCloakDuration; missingText is supplied for when nothing is found.
     */
    val STABILIZED_CLOAK_DURATION = AppliedEffectSource.fromOptionalProperty(
        { fit, affectedProperties ->
            CommonEffectSources.anyAffectedModuleProperty(fit, affectedProperties, Module::stabilizeCloakDuration)
        },
        description = "stable cloak duration",
        valueToText = { ms: Double, _: Boolean -> ms.millisAsTime() },
        missingText = "No cloaking device fitted"
    )

    val MISSILE_DAMAGE = CommonEffectSources.missileDamage(description = "missile damage", "No missiles fitted")
}
