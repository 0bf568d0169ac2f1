/*
 * Builds the implants section of the desktop fit editor grid: a title row, one row per fitted
 * implant, then one empty row for adding more. ImplantSection drives the layout, calling
 * ImplantSlotRow for each fitted implant and EmptyImplantSlotRow at the end. Each row shows
 * read-only cells and switches to ImplantSelectorRow while being edited. The selector's suggestion
 * function comes from rememberAutoSuggest and is then narrowed by withActiveTournamentRules.
 * Choices flow back through callbacks that fit a single type or a whole set via the undo/redo
 * queue, and the active tournament rules are read in several places to filter choices and flag
 * illegal implants.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString

import compose.input.MouseButton
import compose.input.onMousePress
import compose.widgets.GridScope

import eve.data.EveItemType
import eve.data.ImplantSet
import eve.data.types.ImplantType

import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Implant
import ixlavik.tournaments.isImplantLegal
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effectcolumn.rememberDisplayedImplantEffect
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.CompositionCounters
import ixlavik.utils.filterResults
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.plus

/**
 * Chooses the suggestion source: with a null receiver (the empty row) it offers both implant sets
 * and implant types. With a fitted type it offers only types for that type's slot, and an empty
 * query returns the carousel's items.
 */
@Composable
private fun ImplantType?.rememberAutoSuggest(
  carousel: Carousel<ImplantType>?,
): (suspend (String) -> List<Any>) {
  if (this == null) {
    return IxlavikContext.autoSuggest.implantSets + IxlavikContext.autoSuggest.implantTypes
  }

  // Precondition: a carousel must accompany any non-null type, or this throws. ImplantSlotRow
  // passes both, and EmptyImplantSlotRow passes null for both.
  carousel!!
  val autoSuggest = IxlavikContext.autoSuggest.rememberForImplantTypes(slot = this.slot)

  // Keyed on both inputs, so the wrapper is rebuilt only when the slot's suggestion source or the
  // carousel changes.
  return remember(autoSuggest, carousel) { autoSuggest.onEmptyQueryReturn { carousel.items } }
}

/**
 * With no active tournament, the function is returned unchanged. Otherwise results are filtered: a
 * type stays if it is legal, a set stays only if every type in it is legal, and any other kind of
 * result is dropped.
 */
@Composable
private fun (suspend (String) -> List<Any>).withActiveTournamentRules(): (suspend (String) -> List<Any>) {
  val tournamentRules = IxlavikContext.tournaments.activeRules
  if (tournamentRules == null) {
    return this
  }

  return remember(this, tournamentRules) {
    // Supplies eveData as the receiver that isImplantLegal is called in.
    with(IxlavikContext.eveData) {
      this@withActiveTournamentRules.filterResults { result ->
        when (result) {
          is ImplantType -> tournamentRules.isImplantLegal(result)
          is ImplantSet -> result.implantTypes.all { tournamentRules.isImplantLegal(it) }
          else -> false
        }
      }
    }
  }
}

/**
 * Shared editor row, used both to replace a fitted implant and to fill the empty slot; it combines
 * typed suggestions with market-group browsing.
 */
@Composable
private fun GridScope.GridRowScope.ImplantSelectorRow(
  currentImplant: ImplantType?,
  carousel: Carousel<ImplantType>?,
  onImplantSelected: (ImplantType) -> Unit,
  onImplantSetSelected: (ImplantSet) -> Unit,
  onEditingCancelled: () -> Unit,
) {
  val autoSuggest = currentImplant.rememberAutoSuggest(carousel).withActiveTournamentRules()
  val tournamentRules = IxlavikContext.tournaments.activeRules

  // Routes a picked suggestion by its kind; results that are neither a type nor a set are ignored.
  val onSlotSelected =
    remember(onImplantSelected, onImplantSetSelected) {
      { item: Any ->
        if (item is ImplantType) {
          onImplantSelected(item)
        } else if (item is ImplantSet) {
          onImplantSetSelected(item)
        }
      }
    }
  // Names shown for suggestions; sets use their display name rather than a type name.
  val nameOf = remember {
    { item: Any ->
      when (item) {
        is ImplantType -> item.name
        is ImplantSet -> item.displayName
        else -> "Unknown implant"
      }
    }
  }
  val eveData = IxlavikContext.eveData
  val marketGroups = eveData.marketGroups
  // Browsing is limited to the children of the implants market group. With a null currentImplant,
  // the filter below accepts implants of any slot.
  val implantCategory = marketGroups.childrenOf(marketGroups.implants)
  // Only implants that fit the current slot and are legal in the active tournament
  val itemFilter =
    remember(currentImplant, eveData, tournamentRules) {
      { item: EveItemType ->
        (item is ImplantType) &&
          (currentImplant == null || item.slotIndex == currentImplant.slotIndex) &&
          with(eveData) { tournamentRules.isImplantLegal(item) }
      }
    }
  // Picks arrive through onSlotSelected, so onSelected does nothing. Info is shown only in the
  // empty row, where currentImplant is null.
  SelectorRow(
    onSlotSelected = onSlotSelected,
    onEditingCancelled = onEditingCancelled,
    autoSuggest = autoSuggest,
    nameOf = nameOf,
    onSelected = { _, _, _ -> },
    marketGroups = implantCategory,
    itemFilter = itemFilter,
    placeholder = "Implant or pirate set name",
    showInfo = currentImplant == null,
    suggestedItemContent = suggestedImplantContent,
  )
}

@Composable
private fun GridScope.GridRowScope.ImplantSlotContent(
  implant: Implant,
  carousel: Carousel<ImplantType>,
  onToggleEnabled: () -> Unit,
) {
  // Both the primary and the middle mouse button toggle the enabled state. The presses are
  // consumed so they do not also reach the row underneath.
  cell(GridCols.STATE_ICON) {
    Icons.ItemEnabledState(
      enabled = implant.enabled,
      modifier =
        Modifier.onMousePress(consume = true, onPress = remember(onToggleEnabled) { { onToggleEnabled() } })
          .onMousePress(
            button = MouseButton.Middle,
            consume = true,
            onPress = remember(onToggleEnabled) { { onToggleEnabled() } },
          ),
    )
  }
  cell(GridCols.TYPE_ICON) { TypeIconCellContent(implant) }

  // The name cell spans three columns and lets the user step through the carousel's variants of
  // this type.
  cell(GridCols.NAME, 3) {
    CarouselSlotContent(
      carousel = carousel,
      itemType = implant.type,
      modifier = Modifier.fillMaxWidth(),
      options = singleTextOption { it.name },
    )
  }

  cell(GridCols.RANGE) { Text(slotName(implant.type)) }

  cell(GridCols.EFFECT) { TextAndTooltipCell(rememberDisplayedImplantEffect(implant)) }

  PriceCell(implant.type)
}

/**
 * Parses clipboard text into an implant type. It fits the type only when slotIndex is null (the
 * empty row accepts any slot) or matches; for example, a slot 5 implant pasted onto a slot 3 row
 * is ignored.
 */
private fun SlotContextAction.Companion.pasteImplant(
  clipboard: Clipboard,
  slotIndex: Int?,
  fitImplant: (ImplantType) -> Unit,
): SlotContextAction =
  pasteFromClipboard(
    clipboard = clipboard,
    getItem = { implantFromClipboardText(this, it) },
    onItem = { type ->
      if (slotIndex == null || slotIndex == type.slotIndex) {
        fitImplant(type)
      }
    },
  )

@Composable
private fun GridScope.ImplantSlotRow(
  testTag: String,
  implant: Implant,
  actions: ImplantSlotActions,
) {
  // Counts recompositions under this row's test tag.
  CompositionCounters.Recomposed(testTag)

  val slotType = implant.type
  val tournamentRules = IxlavikContext.tournaments.activeRules
  // The carousel depends on the tournament rules, so changing the rules yields a new set of
  // variants.
  val carousel = rememberImplantCarousel(slotType, tournamentRules)

  val clipboard = LocalClipboard.current
  val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
  val fit = LocalFit.current
  val editPriceOverrideAction = SlotContextAction.rememberEditPriceOverride(slotType)
  // The menu list is rebuilt only when one of these keys changes, not on every recomposition.
  val contextActions =
    remember(
      implant,
      actions,
      clipboard,
      undoRedoQueue,
      fit,
      editPriceOverrideAction,
    ) {
      listOf(
        SlotContextAction.showInfo(implant),
        SlotContextAction.separator,
        SlotContextAction.cutToClipboard(
          clipboard = clipboard,
          onCut = actions.clear,
          slotCopyString = implant::clipboardText,
        ),
        SlotContextAction.copyToClipboard(clipboard, implant::clipboardText),
        SlotContextAction.pasteImplant(clipboard, slotType.slotIndex) {
          // A pasted implant replaces this one without keeping its enabled state.
          actions.fitImplant(it, preserveEnabledState = false)
        },
        SlotContextAction.separator,
        SlotContextAction.clear(actions.clear),
        SlotContextAction.toggleEnabledState(actions.toggleEnabled),
        SlotContextAction.addToCargo(undoRedoQueue, fit, slotType),
        SlotContextAction.separator,
        editPriceOverrideAction,
      )
    }

  val keyShortcuts =
    remember(carousel, slotType, actions) {
      Modifier.carouselShortcuts(carousel, slotType) {
        // Cycling with keyboard shortcuts keeps the enabled state and animates the carousel.
        actions.fitImplant(it, preserveEnabledState = true, animateReplacment = true)
      }
    }

  val illegalityInTournamentReason =
    remember(tournamentRules, slotType) {
      itemIllegalityInTournamentReason(slotType) { tournamentRules.isImplantLegal(it) }
    }
  // A fitting illegality reason takes precedence; the tournament reason is shown only when there
  // is none.
  SlotRow(
    modifier = Modifier.testTag(testTag),
    modifierWhenNotEditing = keyShortcuts,
    invalidityReason = (implant.illegalFittingReason ?: illegalityInTournamentReason),
    contextActions = contextActions,
    editedRowContent = { onEditingCompleted ->
      val onImplantSelected =
        remember(carousel, actions, onEditingCompleted) {
          { implantType: ImplantType ->
            val preserveEnabledState = implantType in carousel.items
            // The enabled state is kept only when the chosen type is one of the carousel's
            // variants of the current implant.
            actions.fitImplant(implantType = implantType, preserveEnabledState = preserveEnabledState)
            onEditingCompleted()
          }
        }

      // We only need to enumerate implant types, so this can be a no-op
      val onImplantSetSelected = remember { { _: ImplantSet -> } }
      ImplantSelectorRow(slotType, carousel, onImplantSelected, onImplantSetSelected, onEditingCompleted)
    },
  ) {
    // Read-only content shown whenever the row is not being edited.
    ImplantSlotContent(
      implant = implant,
      carousel = carousel,
      onToggleEnabled = actions.toggleEnabled,
    )
  }
}

/**
 * The trailing row: its context menu only offers a paste, and it is the only row that can fit a
 * whole implant set.
 */
@Composable
private fun GridScope.EmptyImplantSlotRow(
  fitImplant: (ImplantType) -> Unit,
  fitImplantSet: (ImplantSet) -> Unit,
) {
  val clipboard = LocalClipboard.current

  val contextActions =
    remember(clipboard, fitImplant) { listOf(SlotContextAction.pasteImplant(clipboard, null, fitImplant)) }
  SlotRow(
    modifier = Modifier.testTag("implant-row-empty"),
    contextActions = contextActions,
    editedRowContent = { onEditingCompleted ->
      val onImplantSelected =
        remember(fitImplant, onEditingCompleted) {
          { implantType: ImplantType ->
            fitImplant(implantType)
            // Closes the editor only after the fit call has returned.
            onEditingCompleted()
          }
        }

      val onImplantSetSelected =
        remember(fitImplantSet, onEditingCompleted) {
          { implantSet: ImplantSet ->
            fitImplantSet(implantSet)
            onEditingCompleted()
          }
        }

      ImplantSelectorRow(
        currentImplant = null,
        carousel = null,
        onImplantSelected = onImplantSelected,
        onImplantSetSelected = onImplantSetSelected,
        onEditingCancelled = onEditingCompleted,
      )
    },
    slotContent = emptyImplantRowContent,
  )
}

/**
 * Returns the number of grid rows it used: the title, one per fitted implant and the empty row.
 * For example, starting at 10 with three implants, it fills rows 10 to 14 and returns 5.
 */
@Composable
fun GridScope.ImplantSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
  var rowIndex = firstRowIndex

  SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Implants"))
  val undoRedoQueue = LocalFitEditorUndoRedoQueue.current

  // rowIndexInSection starts at 0 and feeds only the test tag, while rowIndex tracks the absolute
  // grid position.
  for ((rowIndexInSection, implant) in fit.implants.fitted.withIndex()) inRow(rowIndex++) {
    ImplantSlotRow(
      testTag = TestTags.FitEditor.implantRow(rowIndexInSection),
      implant = implant,
      actions =
        rememberImplantSlotActions(
          fit = fit,
          slotIndex = implant.type.slotIndex,
          undoRedoQueue = undoRedoQueue,
          triggerCarouselAnimation = triggerDesktopCarouselAnimation,
        ),
    )
  }

  inRow(rowIndex++) {
    // The fit callbacks are remembered per fit and queue, so EmptyImplantSlotRow's remembered
    // context actions stay stable between recompositions.
    val fitImplant = remember(fit, undoRedoQueue) { fitImplantTo(undoRedoQueue, fit) }
    val fitImplantSet = remember(undoRedoQueue, fit) { fitImplantSetTo(undoRedoQueue, fit) }
    EmptyImplantSlotRow(fitImplant = fitImplant, fitImplantSet = fitImplantSet)
  }
  return rowIndex - firstRowIndex
}
