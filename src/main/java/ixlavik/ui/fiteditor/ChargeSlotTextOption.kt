/*
 * Gives a charge slot's display text for list options: only the option at index 0 gets text, built
 * from the module type, that charge type and the amount.
 */
package ixlavik.ui.fiteditor

import eve.data.types.ChargeType
import eve.data.types.ModuleType

private class ChargeSlotTextOption(
    private val moduleType: ModuleType,
    private val chargeAmount: Int?,
) : (Any?, Int) -> String? {
    override fun invoke(item: Any?, index: Int): String? {
        return if (index == 0) {
            // The item at index 0 must be a ChargeType, or the cast throws.
            val chargeType = item as ChargeType
            chargeSlotText(moduleType, chargeType, chargeAmount)
        } else {
            null
        }
    }
}
