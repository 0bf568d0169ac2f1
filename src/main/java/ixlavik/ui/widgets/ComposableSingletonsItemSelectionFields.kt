/*
 * Keeps two reusable composable lambdas for item selection. One chooses between a no-matches
 * notice and a height-capped dropdown. The other lays out an item type icon beside a one-line
 * label.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import compose.localTextStyle
import compose.utils.HSpacer

import eve.data.EveItemType

import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.NoMatches

internal object ComposableSingletonsItemSelectionFields {
    // Shows a "no matches" notice when the match list is empty, otherwise the dropdown menu
    val noMatchesOrDropdownMenu: @Composable (List<*>?, @Composable (Modifier) -> Unit) -> Unit = { matches, dropdownMenu ->
        if (matches?.isEmpty() == true) {
            // Only a non-null, empty list reaches this branch. A null list takes the dropdown
            // branch, because the null-safe check yields null and null == true is false.
            NoMatches()
        } else {
            // The caller's dropdown gets a modifier that caps its height at 250 dp, so a long
            // match list cannot make it taller than that.
            dropdownMenu(Modifier.heightIn(max = 250.dp))
        }
    }
    
    /**
     * The icon takes the theme's small type-icon size and is followed by an extra-small spacer.
     * The label stays on one line and ends in an ellipsis when it is too long.
     */
    val itemTypeIconAndText: @Composable RowScope.(EveItemType, String) -> Unit = { itemType, displayText ->
        val typeIconSize = IxlavikTheme.sizes.eveTypeIconSmall
        Icons.EveItemType(
            itemType,
            modifier = Modifier.size(typeIconSize)
        )
        HSpacer(IxlavikTheme.spacing.xsmall)
        Text(
            text = displayText,
            style = localTextStyle(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            minLines = 1,
            softWrap = true
        )
    }
}
