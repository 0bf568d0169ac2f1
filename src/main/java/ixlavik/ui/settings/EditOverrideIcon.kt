/*
 * Builds an edit icon for one item type, with a tooltip naming that type and padding chosen by the
 * caller.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import eve.data.EveItemType
import ixlavik.ui.Icons
import ixlavik.ui.tooltip

@Composable
fun EditOverrideIcon(itemType: EveItemType, iconPadding: Dp) {
    val modifier = Modifier
        .tooltip("Edit ${itemType.name}")
        .padding(iconPadding)

    // Size is chained after padding, so 16dp is the inner icon size; with iconPadding 4dp the
    // whole element is 24dp.
    Icons.Edit(
        modifier = modifier.size(16.dp),
    )
}
