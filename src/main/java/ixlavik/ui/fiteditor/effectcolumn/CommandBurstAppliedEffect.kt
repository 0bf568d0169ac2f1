package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.WarfareBuffs

/**
 * Display source that, if the module has an effect on the given warfare buff property, delegates to the provided
 * effect source with the effects applied to the fit's warfare buffs, grouped by target property. Otherwise no effect
 * source is shown.
 */
internal class CommandBurstAppliedEffect(
    private val warfareBuffProperty: (WarfareBuffs) -> AttributeProperty<Double>,
    private val delegateEffectSource: AppliedEffectSource
) : DisplayedEffectSource<ModuleInfo>(description = "self ${delegateEffectSource.description}") {
    /**
     * True only if at least one effect on this fit's buff property has a non-null magnitude;
     * effects without a magnitude do not count, and a missing entry yields false.
     */
    private fun Module.hasEffectOnWarfareBuffs(
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>
    ): Boolean = fit
        .warfareBuffs
        .run { appliedEffects[warfareBuffProperty.invoke(this)] }
        ?.any { it.magnitude != null }
        ?: false

    /**
     * The module's own applied effects decide visibility, but the shown value comes from every
     * effect on the fit's warfare buffs.
     */
    override fun valueOrMissingText(
        fit: Fit,
        affectingItemInfo: ModuleInfo,
        isCellDisplay: Boolean
    ): ValueOrMissing? =
        if (affectingItemInfo.module.hasEffectOnWarfareBuffs(affectingItemInfo.appliedEffects)) {
            // Effects are grouped by target property because the delegate expects effects keyed by
            // the property they affect.
            fit.warfareBuffs
                .appliedEffects
                .groupBy { it.targetProperty }
                .let { perBuffProperty ->
                    delegateEffectSource.valueOrMissingText(
                        fit,
                        perBuffProperty,
                        isCellDisplay
                    )
                }
        } else {
            // Null hides the row entirely for modules that do not affect this buff.
            null
        }
}
