/*
 * Composable that puts the add-source row into a graph's source grid. It wires the row to a
 * callback that graphSourceUpdater builds over the given mutable source list.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import compose.widgets.GridScope

@Composable
fun GridScope.AddGraphSourceRowContent(
    nextColor: Color,
    infoColumnWidths: List<Dp>,
    mutableSources: MutableList<GraphSource>,
) {
    // The callback is keyed on the list, so it is rebuilt only when a different list instance is
    // passed in.
    val onAddSource = remember(mutableSources) { graphSourceUpdater(mutableSources) }

    AddGraphSourceRow(
        gridScope = this@AddGraphSourceRowContent,
        nextColor = nextColor,
        columnCount = infoColumnWidths.size,
        onAddNewSource = onAddSource,
    )
}
