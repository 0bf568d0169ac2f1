// Stand-in for the UI helper library's row-and-cell grid (`compose.widgets`: SimpleGrid, GridScope
// with GridRowScope and GridCellScope, SimpleGridHeaderRow, HeaderRowScope), which no registry
// serves. Built on Compose's Column, Row and Layout: rows stack in a column, and each row places
// its cells in fixed-width columns.
package compose.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.isSpecified
import compose.utils.LocalIsSelected
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown

/** The row index that [GridScope.row] uses when none is given; set by [GridScope.inRow]. */
private val LocalGridRowIndex = compositionLocalOf { -1 }

/** The widths of a grid's columns; an unspecified width shares the width left over by the others. */
internal class ColumnLayout(private val widths: List<Dp>, private val alignment: (Int) -> Alignment) {
    fun alignment(column: Int) = alignment.invoke(column)

    /** The start and width, in px, of each column in a row [rowWidth] px wide. */
    fun Density.columnBounds(rowWidth: Int): List<Pair<Int, Int>> {
        val fixed = widths.filter { it.isSpecified }.sumOf { it.roundToPx() }
        val flexibleCount = widths.count { !it.isSpecified }
        val flexible = if (flexibleCount == 0) 0 else (rowWidth - fixed).coerceAtLeast(0) / flexibleCount
        var start = 0
        return widths.map {
            val width = if (it.isSpecified) it.roundToPx() else flexible
            (start to width).also { start += width }
        }
    }
}

internal class CellData(val index: Int, val span: Int) : ParentDataModifier {
    override fun Density.modifyParentData(parentData: Any?) = this@CellData
}

/** The content of a [SimpleGrid]: its rows. */
class GridScope internal constructor(
    private val columns: ColumnLayout,
    private val selectionModel: SingleItemSelectionModel?,
    val defaultRowModifier: Modifier,
) {
    /** The content of one row: its cells. */
    class GridRowScope internal constructor() {
        /** A cell in column [index], spanning [colSpan] columns. */
        @Composable
        fun cell(index: Int, colSpan: Int = 1, content: @Composable GridCellScope.() -> Unit) {
            Box(CellData(index, colSpan)) { GridCellScope.content() }
        }

        /** Keeps column [index] empty. */
        @Composable
        fun emptyCell(index: Int) = Spacer(CellData(index, 1))
    }

    /** The content of one cell. */
    sealed interface GridCellScope {
        companion object : GridCellScope
    }

    /** Sets the index that the [row] calls within [content] use. */
    @Composable
    fun inRow(index: Int, content: @Composable () -> Unit) {
        CompositionLocalProvider(LocalGridRowIndex provides index, content = content)
    }

    /**
     * A row of cells, shown as selected when [index] is the selection model's selected index, and
     * selected by a mouse press. Modifiers on it learn whether it is selected.
     */
    @Composable
    fun row(
        modifier: Modifier = Modifier,
        index: Int = LocalGridRowIndex.current,
        content: @Composable GridRowScope.() -> Unit,
    ) {
        val isSelected = index >= 0 && selectionModel?.selectedIndex == index
        val selectionColor = MaterialTheme.colors.primary.copy(alpha = 0.15f)
        val selectionModifier = if (selectionModel == null || index < 0) Modifier else Modifier
            .pointerInput(selectionModel, index) {
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    selectionModel.selectIndex(index)
                }
            }
            .drawWithContent {
                drawContent()
                if (isSelected) drawRect(selectionColor)
            }
        CompositionLocalProvider(LocalIsSelected provides isSelected) {
            Layout(
                content = { RowScopeInstance.content() },
                modifier = selectionModifier.then(modifier),
            ) { measurables, constraints ->
                val rowWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
                val bounds = with(columns) { columnBounds(rowWidth) }
                // Each child with its cell's start and width, or null for a child that is no cell
                // (e.g. a popup's anchor), which gets no room of its own
                val cells = measurables.map { measurable ->
                    val data = measurable.parentData as? CellData
                    val first = data?.let { bounds.getOrNull(it.index) }
                    if (data == null || first == null) {
                        measurable.measure(Constraints()) to null
                    } else {
                        val last = bounds[(data.index + data.span - 1).coerceAtMost(bounds.lastIndex)]
                        val width = last.first + last.second - first.first
                        measurable.measure(Constraints(maxWidth = width, maxHeight = constraints.maxHeight)) to
                            Triple(data.index, first.first, width)
                    }
                }
                val height = (cells.maxOfOrNull { it.first.height } ?: 0).coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(rowWidth, height) {
                    for ((placeable, cell) in cells) {
                        if (cell == null) {
                            placeable.placeRelative(0, 0)
                        } else {
                            val (column, x, width) = cell
                            val offset = columns.alignment(column)
                                .align(IntSize(placeable.width, placeable.height), IntSize(width, height), LayoutDirection.Ltr)
                            placeable.placeRelative(x + offset.x, offset.y)
                        }
                    }
                }
            }
        }
    }

    private companion object {
        val RowScopeInstance = GridRowScope()
    }
}

/**
 * Rows of cells in columns of [columnWidths] ([Dp.Unspecified] takes the remaining width), not lazy,
 * so it can sit in a vertical scroll. The row whose index [selectionModel] selects is highlighted.
 */
@Composable
fun SimpleGrid(
    columnWidths: List<Dp>,
    selectionModel: SingleItemSelectionModel,
    modifier: Modifier = Modifier,
    defaultRowModifier: Modifier = Modifier,
    columnAlignment: (Int) -> Alignment = { Alignment.CenterStart },
    content: @Composable GridScope.() -> Unit,
) {
    val scope = remember(columnWidths, columnAlignment, selectionModel, defaultRowModifier) {
        GridScope(ColumnLayout(columnWidths, columnAlignment), selectionModel, defaultRowModifier)
    }
    Column(modifier) { scope.content() }
}

/** The content of a [SimpleGridHeaderRow]: cells sized like the grid's columns. */
interface HeaderRowScope : RowScope {
    /** Keeps column [index] empty. */
    @Composable
    fun EmptyCell(index: Int)

    /** [modifier] sized to column [index]. */
    fun cellWidthModifier(modifier: Modifier, index: Int): Modifier

    val defaultCellModifier: Modifier

    fun defaultCellContentAlignment(index: Int): Alignment
}

private class HeaderRowScopeImpl(
    private val rowScope: RowScope,
    private val columnWidths: List<Dp>,
    private val columnAlignment: (Int) -> Alignment,
) : HeaderRowScope, RowScope by rowScope {
    @Composable
    override fun EmptyCell(index: Int) = Spacer(cellWidthModifier(Modifier, index))

    override fun cellWidthModifier(modifier: Modifier, index: Int): Modifier {
        val width = columnWidths.getOrElse(index) { Dp.Unspecified }
        return modifier.then(if (width.isSpecified) Modifier.width(width) else with(rowScope) { Modifier.weight(1f) })
    }

    override val defaultCellModifier: Modifier get() = Modifier

    override fun defaultCellContentAlignment(index: Int) = columnAlignment(index)
}

/** A header row whose cells line up with the columns of a [SimpleGrid] of the same [columnWidths]. */
@Composable
fun SimpleGridHeaderRow(
    modifier: Modifier,
    columnWidths: List<Dp>,
    columnAlignment: (Int) -> Alignment = { Alignment.CenterStart },
    content: @Composable HeaderRowScope.() -> Unit,
) {
    Row(modifier) {
        HeaderRowScopeImpl(this, columnWidths, columnAlignment).content()
    }
}
