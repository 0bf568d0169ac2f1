/*
 * Shows a value taken from the charge loaded into a module. The value lambda pulls something out
 * of the Charge, formatValue turns it into text, and valueOr wraps that text. The companion
 * factories adapt AttributeProperty getters into value lambdas by reading the property's value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Charge

/**
 * A [DisplayedEffectSource] that shows a value of the charge loaded into a module.
 */
internal class ChargePropertyEffectSource<T>(
    private val value: Charge.() -> T?,
    description: String,
    private val formatValue: (T, isCellDisplay: Boolean) -> String
) : DisplayedEffectSource<ModuleInfo>(description) {
    /**
     * Lets callers pass a formatter that ignores isCellDisplay; the flag is discarded inside a
     * wrapping lambda.
     */
    constructor(
        value: Charge.() -> T?,
        description: String,
        formatValue: (T) -> String
    ) : this(value, description, { value, _ -> formatValue(value) })

    companion object {
        fun <T> fromProperty(
            property: Charge.() -> AttributeProperty<T>?,
            description: String,
            formatValue: (T, isCellDisplay: Boolean) -> String
        ): ChargePropertyEffectSource<T> =
            ChargePropertyEffectSource(
                value = { property()?.value },
                description,
                formatValue
            )

        // Same as the overload above but for one-argument formatters, which it routes through the
        // secondary constructor.
        fun <T> fromProperty(
            property: Charge.() -> AttributeProperty<T>?,
            description: String,
            formatValue: (T) -> String
        ): ChargePropertyEffectSource<T> =
            ChargePropertyEffectSource(
                value = { property()?.value },
                description,
                formatValue
            )

    }

    /**
     * Each step is null-safe, so a module with no loaded charge, or a value lambda returning null,
     * makes the whole result null instead of formatted text.
     */
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: ModuleInfo, isCellDisplay: Boolean): ValueOrMissing? =
        affectingItemInfo.module.loadedCharge
            ?.let(value)
            ?.run { formatValue(this, isCellDisplay) }
            ?.valueOr(null)
}
