package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Subsystem

/** Displays the value of a subsystem's [AttributeProperty], formatted by [formatValue]. */
internal class SubsystemPropertyEffectSource<T : Any>(
    val property: Subsystem.() -> AttributeProperty<T>?,
    description: String,
    private val formatValue: (T, isCellDisplay: Boolean) -> String,
) : DisplayedEffectSource<AffectingItemInfo<Subsystem>>(description) {

    // The value is formatted the same way regardless of whether it's shown in a cell
    constructor(
        property: Subsystem.() -> AttributeProperty<T>?,
        description: String,
        formatValue: (T) -> String,
    ) : this(property, description, { value, _ -> formatValue(value) })

    /**
     * Returns null when the subsystem yields no property, so no value is shown for it.
     */
    override fun valueOrMissingText(
        fit: Fit,
        affectingItemInfo: AffectingItemInfo<Subsystem>,
        isCellDisplay: Boolean,
    ): ValueOrMissing? {
        val subsystem = affectingItemInfo.item
        // The property lambda is applied with the subsystem as receiver; a null result means there
        // is nothing to display.
        val attributeProperty = subsystem.property() ?: return null
        val valueText = formatValue(attributeProperty.value, isCellDisplay)
        // A zero value is not replaced by missing text, because no missing text is given.
        return valueText.valueOr(missing = null)
    }
}
