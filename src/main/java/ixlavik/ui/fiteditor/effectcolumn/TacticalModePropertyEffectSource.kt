/*
 * Shows one attribute property of the affecting tactical mode as an effect value. The property
 * selector picks the attribute from the mode. Its value is formatted differently depending on
 * whether it is shown in a cell.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.items.TacticalMode

internal class TacticalModePropertyEffectSource<T>(
    val property: (TacticalMode) -> AttributeProperty<T>,
    description: String,
    private val formatValue: (T, Boolean) -> String,
) : DisplayedEffectSource<AffectingItemInfo<TacticalMode>>(description) {
    override fun valueOrMissingText(
        fit: Fit,
        affectingItemInfo: AffectingItemInfo<TacticalMode>,
        isCellDisplay: Boolean,
    ): ValueOrMissing? = property(affectingItemInfo.item).run {
        // Formats the property's current value, then passes the resulting text to valueOr with
        // null as the argument.
        value
            .let { value -> formatValue(value, isCellDisplay) }
            .valueOr(null)
    }
}
