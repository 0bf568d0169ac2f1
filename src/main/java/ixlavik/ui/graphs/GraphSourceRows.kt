package ixlavik.ui.graphs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.widgets.AutoSuggestTextField
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import compose.widgets.SimpleGridHeaderRow
import compose.widgets.SingleItemSelectionModel
import compose.widgets.rememberSingleItemSelectionModel
import eve.data.asSignatureRadius
import eve.data.asSpeed
import eve.data.toDecimalWithSignificantDigitsAtMost
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText
import ixlavik.ui.TextField
import kotlinx.coroutines.launch

/** The width of each info column of a source list. */
internal val GraphInfoColumnWidth = 120.dp

private val RemoveButtonColumnWidth = 32.dp

/**
 * A graph of fits: [content] draws the graph of the chosen fits, above the list of fits, where
 * fits are added and removed. The list starts with the fit of [initialFitHandle], if any.
 */
@Composable
fun FitsGraphPane(
    initialFitHandle: FitHandle?,
    content: @Composable (fits: List<GraphFit>, modifier: Modifier) -> Unit,
) {
    // Every source added here is a GraphFit, so the casts on it below hold.
    val sources = remember { mutableStateListOf<GraphSource>() }
    // Re-runs whenever the initial fit changes, but adds that fit only if the list doesn't already
    // have it, so switching back to an earlier fit never lists it twice.
    LaunchedEffect(initialFitHandle) {
        if ((initialFitHandle != null) && sources.none { (it as GraphFit).fitHandle == initialFitHandle })
            // The color is taken before the fit is added, so it is the next free color for the
            // list as it stands.
            selectGraphFit(graphSourceUpdater(sources), nextGraphSourceColor(sources), initialFitHandle)
    }
    Column(Modifier.fillMaxSize()) {
        content(sources.map { it as GraphFit }, Modifier.weight(1f).fillMaxWidth())
        // No info columns, so each row has only the fit's name and its remove button.
        GraphSourceList("Fits", sources, infoColumnWidths = emptyList(), infoCells = emptyInfoCells)
    }
}

/**
 * The list of a graph's [sources]: a row for each, with its info columns and a remove button, and
 * [addRow] to add one (by default, a fit).
 */
@Composable
internal fun GraphSourceList(
    title: String,
    sources: MutableList<GraphSource>,
    infoColumnWidths: List<Dp>,
    infoCells: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit,
    infoHeaders: List<@Composable () -> Unit> = emptyList(),
    addRow: @Composable GridScope.() -> Unit = {
        AddGraphSourceRowContent(nextGraphSourceColor(sources), infoColumnWidths, sources)
    },
) {
    // Column 0 holds the name, then one column per info width, then the remove button. With two
    // info columns that makes four, indices 0 to 3.
    val columnWidths = listOf(Dp.Unspecified) + infoColumnWidths + RemoveButtonColumnWidth
    val selectionModel = rememberSingleItemSelectionModel(sources)
    Column(Modifier.fillMaxWidth().padding(IxlavikTheme.spacing.medium)) {
        SimpleGridHeaderRow(Modifier.fillMaxWidth(), columnWidths) {
            Box(cellWidthModifier(Modifier, 0)) {
                SingleLineText(title, style = IxlavikTheme.textStyles.caption)
            }
            // Headers start at column 1, after the title column.
            infoHeaders.forEachIndexed { index, header ->
                Box(cellWidthModifier(Modifier, index + 1)) { header() }
            }
            // Fills the remove-button column so the header row has as many cells as the rows
            // below.
            EmptyCell(columnWidths.lastIndex)
        }
        SimpleGrid(columnWidths, selectionModel, Modifier.fillMaxWidth()) {
            sources.forEachIndexed { index, source ->
                inRow(index) {
                    GraphSourceRowContent(source, infoColumnWidths, infoCells, selectionModel, sources, index)
                }
            }
            // The add row always comes after every source row.
            addRow()
        }
    }
}

/** Adds a new source to [mutableSources]. */
fun graphSourceUpdater(mutableSources: MutableList<GraphSource>): (GraphSource) -> Unit = { source ->
    mutableSources.add(source)
}

/** Removes the source at [index] from [mutableSources]. */
fun graphSourceRemover(mutableSources: MutableList<GraphSource>, index: Int): () -> Unit = {
    if (index in mutableSources.indices) mutableSources.removeAt(index)
}

/**
 * The row of a graph source: its color and name, [infoCells] (from the column after the name),
 * and a button that removes it.
 */
@Composable
fun GraphSourceRow(
    gridScope: GridScope,
    source: GraphSource,
    columnCount: Int,
    infoCells: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit,
    selectionModel: SingleItemSelectionModel,
    onRemoveSource: () -> Unit,
) {
    gridScope.row(Modifier.padding(vertical = IxlavikTheme.spacing.xxxsmall)) {
        cell(0) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(10.dp).background(source.color, CircleShape))
                SingleLineText(source.name)
            }
        }
        // Info cells start right after the name column.
        infoCells(source, 1)
        // With columnCount info columns in 1..columnCount, the button takes the last column.
        cell(columnCount + 1) {
            Icons.Remove(
                modifier = Modifier.size(IxlavikTheme.sizes.menuItemIconSize).clickable {
                    // Removal shifts the later rows up, so a kept selection would land on another
                    // source.
                    selectionModel.clearSelection()
                    onRemoveSource()
                },
                contentDescription = "Remove ${source.name}",
            )
        }
    }
}

/**
 * The row that adds a fit of the user's choosing to the sources, in [nextColor].
 */
@Composable
fun AddGraphSourceRow(
    gridScope: GridScope,
    nextColor: Color,
    columnCount: Int,
    onAddNewSource: (GraphSource) -> Unit,
) {
    // The chosen fit is added from a coroutine of this scope, which lives as long as the row does.
    val coroutineScope = rememberCoroutineScope()
    // Renewed after each choice, which empties the field for the next one
    var fieldKey by remember { mutableStateOf(0) }
    gridScope.row {
        // Spans the name and info columns, leaving the remove-button column empty.
        cell(0, colSpan = columnCount + 1) {
            key(fieldKey) {
                AutoSuggestTextField(
                    modifier = Modifier.fillMaxWidth(),
                    autoSuggest = IxlavikContext.fitsAutoSuggest,
                    autoSuggestItemToString = FitHandle::name,
                    onItemChosen = { fitHandle, _ ->
                        fieldKey++
                        coroutineScope.launch { selectGraphFit(onAddNewSource, nextColor, fitHandle) }
                    },
                    onItemChosenShortcut = KeyShortcut.anyEnter(),
                    suggestedItemContent = fitSelectorRow,
                    inputFieldContent = { value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, modifier: Modifier ->
                        IxlavikTheme.TextField(
                            value = value,
                            onValueChange = onValueChange,
                            modifier = modifier.fillMaxWidth(),
                            placeholder = { addFitCell() },
                            singleLine = true,
                        )
                    },
                )
            }
        }
    }
}

/** The signature radius and max velocity of a damage target, from [firstInfoColumnIndex]. */
@Composable
fun GridScope.GridRowScope.DamageTargetRowInfoCells(target: DamageTarget, firstInfoColumnIndex: Int) {
    // Takes two columns: firstInfoColumnIndex and the one after it.
    cell(firstInfoColumnIndex) {
        // An infinite radius is shown as ∞ rather than passed to the formatter.
        SingleLineText(if (target.signatureRadius.isInfinite()) "∞" else target.signatureRadius.asSignatureRadius(withUnit = true))
    }
    cell(firstInfoColumnIndex + 1) {
        SingleLineText(target.maxVelocity.asSpeed())
    }
}

/** The sensor type and strength of an ECM target, from [firstInfoColumnIndex]. */
@Composable
fun GridScope.GridRowScope.EcmTargetRowInfoCells(target: EcmTarget, firstInfoColumnIndex: Int) {
    cell(firstInfoColumnIndex) {
        SingleLineText(target.sensorType.displayName)
    }
    cell(firstInfoColumnIndex + 1) {
        // Shown with at most 3 significant digits.
        SingleLineText(target.sensorStrength.toDecimalWithSignificantDigitsAtMost(3))
    }
}
