/*
 * Moves focus when the editor opens: to the item selection field if no item type is set yet,
 * otherwise to the price field.
 */
package ixlavik.ui.settings

import androidx.compose.ui.focus.FocusRequester
import eve.data.EveItemType

fun requestFocusOnOpen(
    itemType: EveItemType?,
    itemSelectionFieldFocusRequester: FocusRequester,
    priceFieldFocusRequester: FocusRequester,
) {
    if (itemType == null) {
        itemSelectionFieldFocusRequester.requestFocus()
    } else {
        priceFieldFocusRequester.requestFocus()
    }
}
