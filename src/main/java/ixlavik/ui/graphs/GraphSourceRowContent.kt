/*
 * Composable that draws one existing source row in a graph's source grid. Its removal callback is
 * bound to that source's index in the mutable list.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import compose.widgets.GridScope
import compose.widgets.SingleItemSelectionModel

@Composable
fun GridScope.GraphSourceRowContent(
    source: GraphSource,
    infoColumnWidths: List<Dp>,
    infoCells: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit,
    selectionModel: SingleItemSelectionModel,
    mutableSources: MutableList<GraphSource>,
    sourceIndex: Int,
) {
    // The remember is keyed on both the list and the index. A row whose index shifts after an
    // earlier removal gets a new callback instead of keeping one aimed at its old position.
    val onRemoveSource = remember(mutableSources, sourceIndex) {
        graphSourceRemover(mutableSources, sourceIndex)
    }

    GraphSourceRow(
        gridScope = this@GraphSourceRowContent,
        source = source,
        columnCount = infoColumnWidths.size,
        infoCells = infoCells,
        selectionModel = selectionModel,
        onRemoveSource = onRemoveSource,
    )
}
