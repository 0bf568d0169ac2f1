/*
 * Renders the fit editor's subsystems section as grid rows: a title row, then one row for each
 * subsystem kind showing the fitted subsystem. SubsystemsSection assigns consecutive row indices
 * and returns how many rows it used. Each SubsystemRow shares one carousel of the ship's
 * subsystems of that kind among its keyboard shortcuts, its slot content and the empty-query
 * suggestions of its selector. Every change (selector pick, paste, carousel step) goes through
 * SubsystemActions built from the editor's undo/redo queue. While a row is being edited, its slot
 * content is replaced by an auto-suggest selector.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.widgets.GridScope
import compose.widgets.LocalSnackbarHostState
import eve.data.EveData
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import kotlinx.coroutines.launch
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Subsystem
import ixlavik.ui.fiteditor.effectcolumn.displayedSubsystemFitResources
import ixlavik.ui.fiteditor.effectcolumn.rememberDisplayedSubsystemEffect
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.LocalCompositionCounters
import ixlavik.utils.onEmptyQueryReturn

@Composable
private fun ShipType.rememberAutoSuggest(
    subsystemKind: SubsystemType.Kind,
    carousel: Carousel<SubsystemType>,
): suspend (String) -> List<SubsystemType> {
    // The suggestion provider comes from the shared context and is keyed on this ship type and
    // kind.
    val autoSuggest = IxlavikContext.autoSuggest.subsystemTypes(this, subsystemKind)
    // With an empty query the selector lists the carousel's items, so an untouched field still
    // shows every candidate; keys rebuild the wrapper when the provider or carousel changes.
    return remember(autoSuggest, carousel) {
        autoSuggest.onEmptyQueryReturn { carousel.items }
    }
}

@Composable
private fun GridScope.GridRowScope.SubsystemSelectorRow(
    subsystemKind: SubsystemType.Kind,
    carousel: Carousel<SubsystemType>,
    onSubsystemSelected: (SubsystemType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    // The cast throws ClassCastException if the fit's ship type is not a ShipType.
    val shipType = LocalFit.current.ship.type as ShipType
    ItemSelectorRow(
        onItemSelected = onSubsystemSelected,
        onEditingCancelled,
        autoSuggest = shipType.rememberAutoSuggest(subsystemKind, carousel),
        suggestionText = { it.subsystemSuggestionText() },
        suggestedItemContent = { subsystemType, _ -> DefaultSuggestedEveItemTypeIcon(subsystemType) },
        placeholder = "${subsystemKind.displayName} Subsystem",
    )
}

@Composable
private fun GridScope.GridRowScope.SubsystemSlotContent(subsystem: Subsystem, carousel: Carousel<SubsystemType>) {
    emptyCell(GridCols.STATE_ICON)
    cell(GridCols.TYPE_ICON) {
        TypeIconCellContent(subsystem)
    }
    cell(GridCols.NAME, colSpan = 3) {
        CarouselSlotContent(
            carousel = carousel,
            itemType = subsystem.type,
            modifier = Modifier.fillMaxWidth(),
            options = singleTextOption(),
        )
    }
    cell(GridCols.RANGE) {
        TextAndTooltipCell(subsystem.type.displayedSubsystemFitResources())
    }
    cell(GridCols.EFFECT) {
        TextAndTooltipCell(rememberDisplayedSubsystemEffect(subsystem))
    }
    PriceCell(subsystem.type)
}

/**
 * Pastes a subsystem from the clipboard, showing an error instead when it doesn't belong to the ship or to the slot.
 */
@Composable
private fun SlotContextAction.Companion.rememberPasteSubsystem(
    clipboard: Clipboard,
    shipType: ShipType,
    subsystemKind: SubsystemType.Kind,
    setSubsystem: (SubsystemType) -> Unit,
): SlotContextAction {
    val snackbarHostState = LocalSnackbarHostState.current
    val coroutineScope = rememberCoroutineScope()
    // The ship mismatch is checked before the kind mismatch, so a subsystem of another ship
    // reports the ship error even when its kind fits the slot. Only a subsystem that passes both
    // checks reaches setSubsystem.
    return remember(snackbarHostState, coroutineScope, clipboard, shipType, subsystemKind, setSubsystem) {
        pasteFromClipboard(
            clipboard = clipboard,
            getItem = ::subsystemFromClipboardText,
            onItem = { subsystemType ->
                val errorMessage = if (subsystemType.shipId != shipType.itemId) {
                    "Wrong ship type for subsystem ${subsystemType.name}"
                } else if (subsystemKind != subsystemType.kind) {
                    "Wrong subsystem for slot"
                } else null
                if (errorMessage != null) {
                    // The launch uses the scope remembered by this composable, so a pending
                    // snackbar call is cancelled when the row leaves composition.
                    coroutineScope.launch {
                        snackbarHostState.showSnackbar(errorMessage)
                    }
                } else {
                    setSubsystem(subsystemType)
                }
            },
        )
    }
}

@Composable
private fun GridScope.SubsystemRow(subsystem: Subsystem, actions: SubsystemActions) {
    val subsystemKind = subsystem.type.kind
    val testTag = TestTags.FitEditor.subsystemRow(subsystemKind)
    // The safe call records a recomposition under the row's test tag only when counters are
    // provided.
    LocalCompositionCounters.current?.recomposed(testTag)
    val shipType = LocalFit.current.ship.type as ShipType
    val carousel = rememberSubsystemCarousel(shipType, subsystemKind)
    val clipboard = LocalClipboard.current
    // The paste check compares against the ship type of the subsystem's own fit.
    val pasteAction = SlotContextAction.rememberPasteSubsystem(
        clipboard,
        subsystem.fit.ship.type,
        subsystemKind,
    ) { actions.setSubsystem(it) }
    // This remembered price override action is also a key of the context action list below, so a
    // new instance rebuilds the menu.
    val editPriceOverrideAction = SlotContextAction.rememberEditPriceOverride(subsystem.type)
    SlotRow(
        modifier = Modifier.testTag(testTag),
        modifierWhenNotEditing = Modifier.carouselShortcuts(carousel, subsystem.type) { actions.setSubsystem(it, true) },
        contextActions = remember(subsystem, subsystem.fit.ship, actions, clipboard, editPriceOverrideAction) {
            // List order is menu order: info, then copy and paste, then the price override, each
            // group split by a separator.
            listOf(
                SlotContextAction.showInfo(subsystem),
                SlotContextAction.separator,
                SlotContextAction.copyToClipboard(clipboard, subsystem::clipboardText),
                pasteAction,
                SlotContextAction.separator,
                editPriceOverrideAction,
            )
        },
        invalidityReason = subsystem.illegalFittingReason,
        editedRowContent = { onEditingCompleted ->
            SubsystemSelectorRow(
                subsystemKind,
                carousel,
                {
                    // The subsystem is set before the editor closes; cancelling only closes it and
                    // leaves the fit unchanged.
                    actions.setSubsystem(it)
                    onEditingCompleted()
                },
                onEditingCompleted,
            )
        },
        slotContent = { SubsystemSlotContent(subsystem, carousel) },
    )
}

/**
 * [firstRowIndex] the first available row index (inclusive).
 * [isFirst] whether this composable is rendered at the top of a list.
 * Returns the number of rows in this section.
 */
@Composable
fun GridScope.SubsystemsSection(
    firstRowIndex: Int,
    isFirst: Boolean,
    fit: Fit,
): Int {
    // A null map renders nothing, not even the title, and reports zero rows, so the caller's next
    // section starts at firstRowIndex.
    val subsystemsByKind = fit.subsystemByKind ?: return 0
    var rowIndex = firstRowIndex
    // The title takes the first row index, and the post-increment moves subsystem rows one row
    // down.
    SectionTitleRow(
        rowIndex = rowIndex++,
        isFirst = isFirst,
        title = AnnotatedString("Subsystems"),
    )
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    SubsystemType.Kind.entries.forEach { subsystemKind ->
        inRow(rowIndex++) {
            // The non-null assertion requires the map to have an entry for every Kind entry and
            // throws for any missing kind. Rows follow enum declaration order.
            SubsystemRow(
                subsystemsByKind[subsystemKind]!!,
                rememberSubsystemActions(fit, undoRedoQueue),
            )
        }
    }
    // If there were four kinds and firstRowIndex were 10, the title would sit at 10, the rows at
    // 11 to 14, and rowIndex would end at 15, returning 5.
    return rowIndex - firstRowIndex
}
