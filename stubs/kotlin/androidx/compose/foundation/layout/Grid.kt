// Stand-in for the Grid layout of androidx.compose.foundation.layout (Grid, GridConfigurationScope,
// GridTrackSize, gridItem, GridScope), which the Compose 1.10 foundation in use does not have yet.
// Built on Compose's own Layout: tracks are declared in the config lambda, children are placed
// row-major one per cell, and undeclared rows are sized to their content.
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.ParentDataModifierNode
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** The size of one column or row of a [Grid]. */
sealed interface GridTrackSize {
    /** A fixed size. */
    class Fixed(val size: Dp) : GridTrackSize

    /** A share of the width left over by the other columns. */
    class Fraction(val weight: Int) : GridTrackSize

    /** As wide (or tall) as the track's widest (tallest) cell at its max-intrinsic size. */
    data object MaxContent : GridTrackSize

    /** Sized from the content's max-intrinsic size, like [MaxContent]. */
    data object Auto : GridTrackSize
}

/** The receiver of a [Grid]'s config lambda: declares its tracks and gaps, in order. */
interface GridConfigurationScope {
    fun column(size: Dp)
    fun column(size: GridTrackSize)
    fun row(size: GridTrackSize)
    fun columnGap(gap: Dp)
    fun rowGap(gap: Dp)

    /** A share of the remaining width. */
    val Int.fr: GridTrackSize get() = GridTrackSize.Fraction(this)
}

/** The receiver of a [Grid]'s content. */
interface GridScope {
    /** Places this child in [column] (1-based; the next free cell when null), spanning [columnSpan]. */
    fun Modifier.gridItem(
        column: Int? = null,
        columnSpan: Int = 1,
        alignment: Alignment = Alignment.CenterStart,
    ): Modifier = then(GridItemElement(column, columnSpan, alignment))
}

/** Places this child in [column] (1-based; the next free cell when null), spanning [columnSpan]. */
fun Modifier.gridItem(
    column: Int? = null,
    columnSpan: Int = 1,
    alignment: Alignment = Alignment.CenterStart,
): Modifier = then(GridItemElement(column, columnSpan, alignment))

private data class GridItemElement(
    val column: Int?,
    val columnSpan: Int,
    val alignment: Alignment,
) : ModifierNodeElement<GridItemNode>() {
    override fun create() = GridItemNode(this)
    override fun update(node: GridItemNode) {
        node.data = this
    }
}

private class GridItemNode(var data: GridItemElement) : Modifier.Node(), ParentDataModifierNode {
    override fun Density.modifyParentData(parentData: Any?): Any = data
}

private class GridConfiguration : GridConfigurationScope {
    val columns = mutableListOf<GridTrackSize>()
    val rows = mutableListOf<GridTrackSize>()
    var columnGap = 0.dp
    var rowGap = 0.dp

    override fun column(size: Dp) { columns += GridTrackSize.Fixed(size) }
    override fun column(size: GridTrackSize) { columns += size }
    override fun row(size: GridTrackSize) { rows += size }
    override fun columnGap(gap: Dp) { columnGap = gap }
    override fun rowGap(gap: Dp) { rowGap = gap }
}

private object GridScopeInstance : GridScope

private val DefaultItem = GridItemElement(null, 1, Alignment.CenterStart)

/**
 * Lays its children out in a grid of the columns and rows declared by [config]. Children are placed
 * row-major, one per cell; a child whose [gridItem] names a column left of the current one starts
 * the next row.
 */
@Composable
fun Grid(
    config: GridConfigurationScope.() -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable GridScope.() -> Unit,
) {
    val configuration = remember(config) { GridConfiguration().apply(config) }
    Layout(content = { GridScopeInstance.content() }, modifier = modifier) { measurables, constraints ->
        val columns = configuration.columns.ifEmpty { listOf(GridTrackSize.Auto) }
        val columnCount = columns.size
        val columnGap = configuration.columnGap.roundToPx()
        val rowGap = configuration.rowGap.roundToPx()
        val items = measurables.map { (it.parentData as? GridItemElement) ?: DefaultItem }

        // Auto-placement: (row, column, span) of each child
        val cellRows = IntArray(items.size)
        val cellColumns = IntArray(items.size)
        val cellSpans = IntArray(items.size)
        var row = 0
        var nextColumn = 0
        items.forEachIndexed { i, item ->
            val requested = item.column?.let { (it - 1).coerceIn(0, columnCount - 1) }
            var column = requested ?: nextColumn
            val span = item.columnSpan.coerceIn(1, columnCount)
            if ((requested != null && column < nextColumn) || (requested == null && column + span > columnCount)) {
                row++
                if (requested == null) column = 0
            }
            cellRows[i] = row
            cellColumns[i] = column
            cellSpans[i] = span.coerceAtMost(columnCount - column)
            nextColumn = column + cellSpans[i]
        }

        // Column widths: fixed, content-sized, then the fractions share what is left
        fun contentWidth(column: Int) = measurables.indices
            .filter { cellColumns[it] == column && cellSpans[it] == 1 }
            .maxOfOrNull { measurables[it].maxIntrinsicWidth(Constraints.Infinity) } ?: 0
        val widths = IntArray(columnCount) { column ->
            when (val track = columns[column]) {
                is GridTrackSize.Fixed -> track.size.roundToPx()
                is GridTrackSize.Fraction -> 0
                GridTrackSize.MaxContent, GridTrackSize.Auto -> contentWidth(column)
            }
        }
        val fractions = columns.withIndex().filter { it.value is GridTrackSize.Fraction }
        if (fractions.isNotEmpty()) {
            if (constraints.hasBoundedWidth) {
                val left = (constraints.maxWidth - widths.sum() - columnGap * (columnCount - 1)).coerceAtLeast(0)
                val totalWeight = fractions.sumOf { (it.value as GridTrackSize.Fraction).weight }.coerceAtLeast(1)
                for ((column, track) in fractions)
                    widths[column] = left * (track as GridTrackSize.Fraction).weight / totalWeight
            } else {
                for ((column, _) in fractions) widths[column] = contentWidth(column)
            }
        }
        val columnStarts = IntArray(columnCount)
        for (column in 1 until columnCount) columnStarts[column] = columnStarts[column - 1] + widths[column - 1] + columnGap

        // Measure each child in its cell; rows are sized to their tallest child unless fixed
        val rowCount = if (items.isEmpty()) 0 else row + 1
        fun fixedRowHeight(row: Int) = (configuration.rows.getOrNull(row) as? GridTrackSize.Fixed)?.size?.roundToPx()
        val placeables = measurables.mapIndexed { i, measurable ->
            val start = cellColumns[i]
            val end = start + cellSpans[i] - 1
            val cellWidth = columnStarts[end] + widths[end] - columnStarts[start]
            val maxHeight = fixedRowHeight(cellRows[i]) ?: Constraints.Infinity
            measurable.measure(Constraints(maxWidth = cellWidth, maxHeight = maxHeight))
        }
        val heights = IntArray(rowCount) { row ->
            fixedRowHeight(row) ?: placeables.indices.filter { cellRows[it] == row }.maxOf { placeables[it].height }
        }
        val rowStarts = IntArray(rowCount)
        for (r in 1 until rowCount) rowStarts[r] = rowStarts[r - 1] + heights[r - 1] + rowGap

        val width = (widths.sum() + columnGap * (columnCount - 1)).coerceIn(constraints.minWidth, constraints.maxWidth)
        val height = (if (rowCount == 0) 0 else rowStarts.last() + heights.last())
            .coerceIn(constraints.minHeight, constraints.maxHeight)
        layout(width, height) {
            placeables.forEachIndexed { i, placeable ->
                val start = cellColumns[i]
                val end = start + cellSpans[i] - 1
                val cellSize = IntSize(columnStarts[end] + widths[end] - columnStarts[start], heights[cellRows[i]])
                val offset = items[i].alignment.align(IntSize(placeable.width, placeable.height), cellSize, LayoutDirection.Ltr)
                placeable.placeRelative(columnStarts[start] + offset.x, rowStarts[cellRows[i]] + offset.y)
            }
        }
    }
}
