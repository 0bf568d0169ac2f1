/*
 * Reads one attribute property from the affecting booster and turns its value into display text
 * with formatValue.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Booster

/**
 * A [DisplayedEffectSource] that shows the value of a property of a booster.
 */
internal class BoosterPropertyEffectSource<T : Any>(
    val property: Booster.() -> AttributeProperty<T>?,
    description: String,
    private val formatValue: (T, isCellDisplay: Boolean) -> String
) : DisplayedEffectSource<AffectingItemInfo<Booster>>(description) {
    /**
     * Adapts a formatter that ignores isCellDisplay by wrapping it in a two-argument lambda that
     * drops the flag.
     */
    constructor(
        property: Booster.() -> AttributeProperty<T>?,
        description: String,
        formatValue: (T) -> String
    ) : this(property, description, { value, _ -> formatValue(value) })

    override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo<Booster>, isCellDisplay: Boolean): ValueOrMissing? {
        val booster = affectingItemInfo.item
        // If the booster has no such property, the lambda yields null and the method returns null
        // rather than any text.
        val attributeProperty = booster.property() ?: return null
        return attributeProperty.value
            .let { formatValue(it, isCellDisplay) }
            .valueOr(null)
    }
}
