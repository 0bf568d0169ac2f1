/*
 * Lays out a side column that lists each descriptor as a selectable row, with the selected
 * descriptor's content in the remaining space. Selection is not held here. The caller passes
 * selectedPane and updates it in onPaneSelected, so a click changes the view only after the
 * caller's state changes. The caller's modifier styles only the side column, while the outer Row
 * always fills the available space.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText

/**
 * A list of panes on the left ([modifier] applies to it) and the selected pane's content on the
 * right.
 */
@Composable
fun <P : PaneDescriptor> Panes(
    descriptors: List<P>,
    modifier: Modifier = Modifier,
    paneContent: @Composable (P) -> Unit,
    selectedPane: P,
    onPaneSelected: (P) -> Unit,
) {
    Row(Modifier.fillMaxSize()) {
        Column(
            modifier = modifier
                .fillMaxHeight()
                .background(IxlavikTheme.colors.threePanelScaffold().sideBackground)
                .padding(vertical = IxlavikTheme.spacing.verticalEdgeMargin),
        ) {
            for (pane in descriptors) {
                // Selection is decided by equality. If several descriptors are equal to
                // selectedPane, each of them is highlighted. If selectedPane is not in the list,
                // no row is highlighted, but its content is still shown on the right.
                val selected = pane == selectedPane
                // Padding comes last in the chain, so the selection tint and the click area also
                // cover the row's padding. Using selectable rather than clickable reports the
                // row's selected state to accessibility.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (selected) MaterialTheme.colors.primary.copy(alpha = 0.2f) else Color.Transparent)
                        .selectable(selected = selected, onClick = { onPaneSelected(pane) })
                        .padding(horizontal = IxlavikTheme.spacing.medium, vertical = IxlavikTheme.spacing.xsmall),
                    horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A pane without an icon gets no icon slot, so its title starts at the row's
                    // edge. The spacedBy gap only appears between children that are present.
                    pane.icon?.invoke(Modifier.size(IxlavikTheme.sizes.menuItemIconSize))
                    SingleLineText(pane.title)
                }
            }
        }
        // weight(1f) gives the content whatever width is left after the side column is measured.
        Box(Modifier.weight(1f).fillMaxHeight().background(IxlavikTheme.colors.threePanelScaffold().middleBackground)) {
            // Only the selected pane's content is composed; the other panes' content is never
            // composed.
            paneContent(selectedPane)
        }
    }
}
