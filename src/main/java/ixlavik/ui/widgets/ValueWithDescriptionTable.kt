/*
 * Lays out pairs of strings as a two-column table, each value aligned to the end beside its
 * description aligned to the start. The list overload emits two grid cells per item, and the
 * vararg overload wraps its arguments as a list and delegates to it.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Grid
import androidx.compose.foundation.layout.GridConfigurationScope
import androidx.compose.foundation.layout.GridTrackSize
import androidx.compose.foundation.layout.gridItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText

@Composable
fun ValueWithDescriptionTable(
    items: List<ValueWithDescription>,
    modifier: Modifier = Modifier,
) {
    Grid(
        config = remember<GridConfigurationScope.() -> Unit> {
            {
                rowGap(IxlavikTheme.spacing.xxxsmall)
                columnGap(IxlavikTheme.spacing.xxsmall)
                // Both tracks size to their widest content, so every row lines up under the
                // longest value and the longest description.
                column(GridTrackSize.MaxContent)
                column(GridTrackSize.MaxContent)
            }
        },
        modifier = modifier,
    ) {
        // Each item emits its value cell and then its description cell, which with two column
        // tracks fills one row; an empty list emits no cells.
        items.forEach { item ->
            SingleLineText(
                text = item.value,
                modifier = Modifier.gridItem(alignment = Alignment.CenterEnd),
            )
            SingleLineText(
                text = item.description,
                modifier = Modifier.gridItem(alignment = Alignment.CenterStart),
            )
        }
    }
}

@Composable
fun ValueWithDescriptionTable(
    vararg items: ValueWithDescription,
    modifier: Modifier = Modifier,
) {
    ValueWithDescriptionTable(
        items = items.asList(),
        modifier = modifier,
    )
}
