/*
 * Composes the fit editor, which holds a per-fit saved state (undo history and weapon grouping), a
 * slot grouping state, a selection model and an undo/redo queue. These are handed to the rows
 * below through composition locals. The screen is a header, a column header row and a scrolling
 * grid of sections. Each section function receives its first grid row index, emits a title row and
 * its slot rows at consecutive indices, and returns how many rows it used, so `FitEditorSections`
 * can chain them. Every change to the fit is appended to the undo queue as an action that can both
 * perform and revert the change. The remote effect and incoming damage rows are rebuilt from the
 * fit's current state on each composition.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.PhysicalKey
import compose.input.onKeyShortcut
import compose.input.onMousePress
import compose.utils.tooltip
import compose.widgets.GridScope
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SimpleGrid
import compose.widgets.SimpleGridHeaderRow
import compose.widgets.moveSelectionWithKeys
import androidx.compose.ui.input.key.Key
import eve.data.DamageType
import eve.data.EveItemType
import eve.data.types.DroneType
import eve.data.types.ModuleType
import eve.data.types.TacticalModeType
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fits.isFlagship
import ixlavik.isCharacterSkillSet
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.DroneEffect
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.items.Module
import ixlavik.ui.Checkbox
import ixlavik.ui.FlatButtonWithText
import ixlavik.ui.TextField
import ixlavik.ui.base
import ixlavik.ui.tooltip
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.LocalFitOpener
import ixlavik.ui.fiteditor.effectcolumn.rememberDisplayedModuleEffect
import ixlavik.ui.fiteditor.effectcolumn.rememberDisplayedTacticalModeEffect
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.AutoSuggest
import ixlavik.utils.TextDropdownField
import ixlavik.utils.UndoRedoQueue
import ixlavik.utils.filterResults
import ixlavik.utils.plus

/**
 * Undo and group-weapons use Command with a physical key, so they follow the key's position rather
 * than the character it types.
 */
private val Undo = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.Z))
/**
 * Redo has two key combinations, Command+Shift+Z and Command+Y, joined with +.
 */
private val Redo = KeyShortcut(KeyboardModifierMatcher(command = true, shift = true), PhysicalKey(Key.Z)) +
        KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.Y))
private val GroupWeapons = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.G))

/**
 * The widths of the editor's columns (see [GridCols]); the name column takes what is left.
 */
private val ColumnWidths: List<Dp> = listOf(28.dp, 28.dp, Dp.Unspecified, 48.dp, 40.dp, 80.dp, 100.dp, 84.dp)

/**
 * The fit editor: the fit's header, then its sections in the order [SlotSelectionModel] gives,
 * each a title row and a row per slot. [interactionSource] carries requests from the rest of the
 * window (e.g. the stats' incoming damage row).
 */
@Composable
fun FitEditor(fit: Fit, interactionSource: FitEditorInteractionSource? = null) {
    // Remembered per fit. Switching to another fit fetches that fit's saved state, so its undo
    // history and weapon grouping come back.
    val savedState = remember(fit) { IxlavikContext.fitEditorSavedFitStateFor(fit) }
    val slotGroupsState = rememberSlotGroupsState(fit, savedState)
    // Rebuilt whenever the fit or its slot grouping changes, because the row indices it hands out
    // depend on both.
    val selectionModel = remember(fit, slotGroupsState) { SlotSelectionModel(fit, slotGroupsState) }
    val snackbarHostState = LocalSnackbarHostState.current
    val coroutineScope = rememberCoroutineScope()
    // Shows a message in the snackbar from a launched coroutine, so callers need not be
    // suspending. It is remembered, so the same lambda is passed down while the host and scope
    // stay the same.
    val showError: (String) -> Unit = remember(snackbarHostState, coroutineScope) {
        { message -> coroutineScope.launch { snackbarHostState.showSnackbar(message) } }
    }
    val undoRedoContext = rememberUndoRedoQueueContext(selectionModel, slotGroupsState, showError)
    ProvideContextToUndoRedoQueue(savedState, undoRedoContext)
    // Stores this editor's context only if the saved state has none yet, so an editor that
    // registered first keeps its place. The saved queue throws when it has no context, so one must
    // be set before any action runs.
    savedState.undoRedoQueueContext.compareAndSet(null, undoRedoContext)
    // The selection is passed as a lambda, so the queue reads the selected index when it needs it,
    // not when it is created.
    val undoRedoQueue = remember(savedState, selectionModel) {
        FitEditorUndoRedoQueueImpl({ selectionModel.selectedIndex }, savedState.undoRedoQueue)
    }
    val tempFittingScopeProvider = rememberUpdatedTempFittingScopeProvider(fit)
    // Requests from the rest of the window, such as focusing incoming damage, become selection
    // jumps. The effect restarts if the source or the selection model changes. The source's
    // channel is conflated, so only the latest unhandled request is kept.
    if (interactionSource != null) {
        LaunchedEffect(interactionSource, selectionModel) {
            interactionSource.interactions.collect(SelectionJumpCollector(selectionModel))
        }
    }

    // Sections and rows read these locals (for example `LocalFitEditorUndoRedoQueue.current`)
    // instead of taking them as parameters.
    CompositionLocalProvider(
        LocalFit provides fit,
        LocalFitEditorUndoRedoQueue provides undoRedoQueue,
        LocalModuleSlotGroupsState provides slotGroupsState,
        LocalTempFittingScopeProvider provides tempFittingScopeProvider,
        LocalSlotSelectionModel provides selectionModel,
        LocalFitEditorShowError provides showError,
    ) {
        // The key shortcuts sit on the whole column, so they work wherever focus is inside the
        // editor.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .testTag("fit-editor")
                .editorKeyShortcuts(savedState.undoRedoQueue, undoRedoQueue, fit, slotGroupsState, selectionModel),
        ) {
            FitEditorHeader(fit, slotGroupsState, undoRedoQueue)
            // Uses the same `ColumnWidths` as the grid so the headings line up with the cells. The
            // icon and name columns have no heading.
            SimpleGridHeaderRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
                columnWidths = ColumnWidths,
            ) {
                EmptyCell(GridCols.STATE_ICON)
                EmptyCell(GridCols.TYPE_ICON)
                EmptyCell(GridCols.NAME)
                Text("Power", cellWidthModifier(Modifier, GridCols.POWER))
                Text("CPU", cellWidthModifier(Modifier, GridCols.CPU))
                Text("Range", cellWidthModifier(Modifier, GridCols.RANGE))
                Text("Effect", cellWidthModifier(Modifier, GridCols.EFFECT))
                // The Price heading is shown under the same setting that makes `PriceCell` emit
                // its cell.
                if (IxlavikContext.settings.prices.showInFitEditor)
                    Text("Price", cellWidthModifier(Modifier, GridCols.PRICE))
            }
            // The grid takes the height left under the headers and scrolls vertically. The arrow
            // keys move the selection of `selectionModel`.
            SimpleGrid(
                columnWidths = ColumnWidths,
                selectionModel = selectionModel,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .moveSelectionWithKeys(selectionModel),
            ) {
                FitEditorSections(fit)
            }
        }
        // Composed inside the provider, so it can read the same locals as the rows.
        ItemInfoDialog()
    }
}

/**
 * Undo and redo, weapon grouping and the section shortcuts (Alt with the section's key).
 */
@Composable
private fun Modifier.editorKeyShortcuts(
    queue: UndoRedoQueue<*>,
    undoRedoQueue: FitEditorUndoRedoQueue,
    fit: Fit,
    slotGroupsState: ModuleSlotGroupsState,
    selectionModel: SlotSelectionModel,
): Modifier {
    // Undo and redo are suspending, so their shortcuts launch coroutines in this scope.
    val coroutineScope = rememberCoroutineScope()
    // Undo and redo act on the saved queue itself. Group-weapons is appended through the editor's
    // queue, which makes it an undoable step of its own.
    return this
        .onKeyShortcut(Undo) { coroutineScope.launch(block = undoShortcut(queue)) }
        .onKeyShortcut(Redo) { coroutineScope.launch(block = redoShortcut(queue)) }
        .onKeyShortcut(GroupWeapons) { undoRedoQueue.performAndAppend(toggleGroupWeaponsAction(fit, slotGroupsState)) }
        .onKeyEvent { event ->
            if (!event.isAltPressed) return@onKeyEvent false
            // Only Alt with a key listed in `SectionSelectionShortcuts` is handled. Any other key
            // returns false and passes on to other handlers.
            val shortcut = SectionSelectionShortcuts[event.key] ?: return@onKeyEvent false
            // The jump happens on key-down only. Returning true on key-up as well consumes both
            // events, so the release does not reach other handlers.
            if (event.type == KeyEventType.KeyDown)
                selectionModel.jumpToSection(shortcut.section(selectionModel))
            true
        }
}

@Composable
private fun FitEditorHeader(fit: Fit, slotGroupsState: ModuleSlotGroupsState, undoRedoQueue: FitEditorUndoRedoQueue) {
    // Null when the fit has no stored handle. The title then falls back to the ship type's name,
    // and the settings row is left out.
    val fitHandle = IxlavikContext.fits.handleOfOrNull(fit)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin, vertical = IxlavikTheme.spacing.small),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = fitHandle?.name ?: fit.ship.type.name,
                style = IxlavikTheme.textStyles.mediumHeading,
                modifier = Modifier.weight(1f),
            )
            // Toggling goes through the undo queue, the same as the Command+G shortcut.
            IxlavikTheme.Checkbox(
                isChecked = slotGroupsState.groupWeapons,
                onCheckedChange = { undoRedoQueue.performAndAppend(toggleGroupWeaponsAction(fit, slotGroupsState)) },
            )
            Text("Group weapons", modifier = Modifier.tooltip("Group weapons", GroupWeapons))
            Text(
                text = "Keys",
                modifier = Modifier
                    .padding(start = IxlavikTheme.spacing.medium)
                    .tooltip(tooltipContent = { FitEditorKeyShortcutsTooltip() }),
            )
            // The actions menu shares this header's undo queue, so its edits join the same
            // history.
            FitActionsMenu(fit, undoRedoQueue)
        }
        // Shown only for a stored fit, because it reads and changes data kept through the fit's
        // handle.
        if (fitHandle != null)
            FitSettingsRow(fit, fitHandle, undoRedoQueue)
        // UI that a fix asked to show. It stays composed until it calls the callback it is given,
        // which clears it.
        var emittedUi: (@Composable (() -> Unit) -> Unit)? by remember { mutableStateOf(null) }
        // Each problem of the fitting gets a row with its warning and a button for each of its
        // fixes.
        for (issue in fit.fitting.problems.map { FitIssue(it) }) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(issue.warningMessage, color = IxlavikTheme.colors.base().errorContent, style = IxlavikTheme.textStyles.caption)
            // An `EditFit` fix performs its action through the undo queue. An `EmitUi` fix stores
            // its UI to be shown below. A fix with no action does nothing.
            for (fix in issue.fixes) IxlavikTheme.FlatButtonWithText(fix.text, onClick = {
                when (val action = fix.action) {
                    is FitIssue.Fix.EditFit -> undoRedoQueue.performAndAppend(action.editingActionProvider())
                    is FitIssue.Fix.EmitUi -> emittedUi = action.ui
                    null -> Unit
                }
            })
        }
        // Invoked with a dismiss callback that sets the state back to null, which removes the UI.
        emittedUi?.invoke { emittedUi = null }
    }
}

/**
 * The fit's ship type and skill set; the pilot's security status, for ships whose bonuses depend on it, applied
 * when the field loses focus; and, while tournament rules are used, the flagship flag.
 */
@Composable
private fun FitSettingsRow(fit: Fit, fitHandle: FitHandle, undoRedoQueue: FitEditorUndoRedoQueue) {
    val coroutineScope = rememberCoroutineScope()
    val skillSets = IxlavikContext.skillSets
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)) {
        Text(fit.ship.type.name, style = IxlavikTheme.textStyles.caption)
        // Built-in sets come first, then the user's sets. `sortedBy { !isCharacterSkillSet }` puts
        // character skill sets (key false) ahead of the others (key true), and the stable sort
        // keeps the order within each group.
        val handles = skillSets.builtInHandles + skillSets.userHandles.sortedBy { !it.isCharacterSkillSet }
        // Falls back to the default set when there is no stored fit, no skill set id, or an id
        // that matches no handle.
        val skillSet = fitHandle.storedFit?.skillSetId?.let { skillSets.handleByIdOrNull(it) } ?: skillSets.default
        // `indexOf` gives -1 when the chosen handle is not among the listed ones. Picking an item
        // runs `SkillSetItemApplier` in a coroutine.
        TextDropdownField(
            items = handles.map { SkillSetDropdownItem.SkillSetItem(it) },
            selectedIndex = handles.indexOf(skillSet),
            onItemSelected = { _, item -> coroutineScope.launch { SkillSetItemApplier(undoRedoQueue, fitHandle, item)() } },
            itemToString = { it.skillSetHandle.name },
            modifier = Modifier.width(200.dp).testTag("skill-set"),
            label = "Skills",
        )
        // Only ships that have a pilot security status get this field.
        fit.ship.pilotSecurityStatus?.let { securityStatus ->
            val textFieldValue = remember(securityStatus.value) { mutableStateOf(TextFieldValue("%.1f".format(securityStatus.value))) }
            val interactionSource = remember { MutableInteractionSource() }
            // The effect restarts when the text state is recreated or the queue changes. The
            // collector gets the field's interactions, a fresh flag, the current text and the
            // queue.
            LaunchedEffect(textFieldValue, undoRedoQueue) {
                interactionSource.interactions.collect(
                    SecurityStatusFocusCollector(Ref.BooleanRef(), securityStatus, textFieldValue, undoRedoQueue, fit)
                )
            }
            // Typing replaces the text value and does not edit the fit. The value reaches the fit
            // only through the collector above.
            IxlavikTheme.TextField(
                text = textFieldValue.value.text,
                onTextChange = { textFieldValue.value = TextFieldValue(it) },
                modifier = Modifier.width(140.dp).testTag("security-status"),
                label = { Text("Security status") },
                singleLine = true,
                interactionSource = interactionSource,
            )
        }
        // The flagship checkbox appears only while tournament rules are active. Setting it runs
        // `FlagshipSetter` in a coroutine.
        if (IxlavikContext.tournaments.activeRules != null)
            CheckboxedText("Flagship", fit.isFlagship, { coroutineScope.launch { FlagshipSetter(fit, it)() } })
    }
}


/**
 * The sections of the editor, in the order of [SlotSelectionModel]'s sections, so that each row's
 * index is the one the selection model gives it.
 */
@Composable
private fun GridScope.FitEditorSections(fit: Fit) {
    // Each section returns how many rows it emitted, and `rowIndex == 0` marks the first one that
    // starts at the top. If a fit has no tactical mode, its section returns 0, so the subsystems
    // section is called with index 0 and is treated as first.
    var rowIndex = 0
    rowIndex += TacticalModeSection(rowIndex, rowIndex == 0, fit)
    rowIndex += SubsystemsSection(rowIndex, rowIndex == 0, fit)
    for (slotType in MODULE_RACK_ORDER) {
        rowIndex += ModuleRackSection(rowIndex, rowIndex == 0, fit, slotType)
    }
    rowIndex += DronesSection(rowIndex, rowIndex == 0, fit)
    rowIndex += ImplantSection(rowIndex, rowIndex == 0, fit)
    rowIndex += BoostersSection(rowIndex, rowIndex == 0, fit)
    rowIndex += CargoholdSection(rowIndex, rowIndex == 0, fit)
    rowIndex += RemoteEffectsSection(rowIndex, rowIndex == 0, fit, "Command Effects", CommandEffectFitActions)
    rowIndex += RemoteEffectsSection(rowIndex, rowIndex == 0, fit, "Hostile Effects", HostileEffectFitActions)
    rowIndex += RemoteEffectsSection(rowIndex, rowIndex == 0, fit, "Friendly Effects", FriendlyEffectFitActions)
    rowIndex += IncomingDamageSection(rowIndex, rowIndex == 0, fit)
    // The last section, so the count it returns is not needed.
    EnvironmentsSection(rowIndex, rowIndex == 0, fit)
}

@Composable
private fun GridScope.TacticalModeSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // A fit with no tactical mode gets no rows, and 0 is returned.
    val tacticalMode = fit.tacticalMode ?: return 0
    val shipType = fit.ship.type
    val eveData = IxlavikContext.eveData
    // The ship type's tactical modes, or an empty list when it has none.
    val modes = remember(shipType) { eveData.tacticalModesOrNull(shipType)?.values?.toList().orEmpty() }
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val carousel = remember(modes) { Carousel(modes) }
    // Records an edit only when the fit has a mode and the chosen one is different. Revert
    // restores the mode that was set before.
    val setMode = remember(fit, undoRedoQueue) {
        { mode: TacticalModeType ->
            val previous = fit.tacticalMode?.type
            if ((previous != null) && (previous != mode))
                undoRedoQueue.performAndAppend(fitEdit(perform = { fit.setTacticalMode(mode) }, revert = { fit.setTacticalMode(previous) }))
        }
    }
    // A title row, then the mode row at the next index. Both are counted in the 2 returned below.
    SectionTitleRow(firstRowIndex, isFirst, AnnotatedString("Tactical Mode"))
    inRow(firstRowIndex + 1) {
        // When not editing, the carousel shortcuts cycle through the modes. When editing, a
        // selector suggests the modes whose names contain the query, ignoring case.
        SlotRow(
            modifier = Modifier.testTag("tactical-mode-row"),
            modifierWhenNotEditing = Modifier.carouselShortcuts(carousel, tacticalMode.type, setMode),
            editedRowContent = { onEditingCompleted ->
                SelectorRow(
                    onSlotSelected = { mode: TacticalModeType ->
                        setMode(mode)
                        onEditingCompleted()
                    },
                    onEditingCancelled = onEditingCompleted,
                    autoSuggest = { query -> modes.filter { it.name.contains(query, ignoreCase = true) } },
                    nameOf = { it.name },
                    placeholder = "Tactical mode",
                )
            },
        ) {
            cell(GridCols.TYPE_ICON) { TypeIconCellContent(tacticalMode) }
            cell(GridCols.NAME, colSpan = 4) {
                CarouselSlotContent(carousel, tacticalMode.type, Modifier.fillMaxWidth(), singleTextOption())
            }
            cell(GridCols.EFFECT) { TextAndTooltipCell(rememberDisplayedTacticalModeEffect(tacticalMode)) }
        }
    }
    return 2
}

/**
 * The command effects of other fits on a fit.
 */
internal object CommandEffectFitActions : RemoteEffectFitActions() {
    /**
     * Adds the source fit's command effect onto the target at the given slot index.
     */
    override fun FittingEngine.ModificationScope.addRemoteEffect(targetFit: Fit, sourceFit: Fit, slotIndex: Int): RemoteEffect =
        addCommandEffect(targetFit, sourceFit, slotIndex)

    override fun FittingEngine.ModificationScope.removeRemoteEffect(remoteEffect: RemoteEffect) {
        // Removal is addressed to the effect's own target fit.
        removeCommandEffect(remoteEffect.target, remoteEffect)
    }

    /**
     * Auxiliary command effects are excluded, so they get no rows in the section.
     */
    override val Fit.effects: List<RemoteEffect>
        get() = remoteEffects.command.allExcludingAuxiliary
}

/**
 * A display-only row of a remote effect's item.
 */
@Composable
private fun GridScope.RemoteItemRow(rowIndex: Int, text: String, itemType: EveItemType?) {
    // Display-only: with no edited content and no context actions, the row cannot be edited or
    // cleared.
    inRow(rowIndex) {
        SlotRow(editedRowContent = null) { RemoteItemCells(text, itemType) }
    }
}

@Composable
private fun GridScope.GridRowScope.RemoteItemCells(text: String, itemType: EveItemType?) {
    cell(GridCols.TYPE_ICON) { TypeIconCellContent(itemType) }
    cell(GridCols.NAME, colSpan = 4) {
        // The name is padded at the start, which sets it apart from the row of the effect it
        // belongs to.
        Text(text, maxLines = 1, modifier = Modifier.padding(start = IxlavikTheme.spacing.large))
    }
}

/**
 * The cells of a module acting through [remoteEffect]: its state, which the toggles change, its
 * type, and what it does to the fit it acts on.
 */
@Composable
fun GridScope.GridRowScope.ModuleEffectSlotContent(
    module: Module,
    carousel: Carousel<ModuleType>,
    remoteEffect: RemoteEffect,
    togglePrimaryState: () -> Unit,
    toggleOverloaded: () -> Unit,
    toggleOnline: () -> Unit,
    showSpoolupCyclesSelector: () -> Unit,
    showAdaptationCyclesSelector: () -> Unit,
) {
    // Pressing the state icon toggles the primary state, or the online state, through the
    // callbacks.
    cell(GridCols.STATE_ICON) { ModuleStateIcon(module, togglePrimaryState, toggleOnline) }
    RemoteItemCells(module.type.name, module.type)
    // What the module does to the fit it acts on, computed through `remoteEffect`.
    cell(GridCols.EFFECT) { TextAndTooltipCell(rememberDisplayedModuleEffect(module, 1, remoteEffect)) }
}

/**
 * The row of a module acting through [remoteEffect], and of its charge if it can load one; a module
 * effect of [fit] (a module of no fit of its own) can be toggled and removed.
 */
@Composable
private fun GridScope.RemoteModuleRows(rowIndex: Int, module: Module, remoteEffect: RemoteEffect, fit: Fit? = null, testTag: String = ""): Int {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    // The module's position among the fit's own module effects. It is -1 when no fit is given, as
    // for modules of another fit's effect, and that disables the toggles and context actions.
    val index = fit?.remoteEffects?.allModule?.indexOfFirst { it.module == module } ?: -1
    // Coerces the new state for the module's type and records an edit only if it differs from the
    // current state. Perform and revert look the module up by index when they run, not through the
    // object captured here.
    fun changeState(newState: (Module) -> Module.State) {
        val previous = module.state
        val state = newState(module).coercedFor(module.type)
        if ((index >= 0) && (state != previous)) undoRedoQueue.performAndAppend(fitEdit(
            perform = { setState(fit!!.remoteEffects.allModule[index].module, state) },
            revert = { setState(fit!!.remoteEffects.allModule[index].module, previous) },
        ))
    }
    val togglePrimary = { changeState { it.primaryToggledState() } }
    // An offline module goes to its type's default initial state, and any other state goes
    // offline.
    val toggleOnline = { changeState { if (it.state == Module.State.OFFLINE) defaultInitialModuleState(it.type) else Module.State.OFFLINE } }
    // Overloaded goes back to active, and any other state goes to overloaded.
    val toggleOverloaded = { changeState { if (it.state == Module.State.OVERLOADED) Module.State.ACTIVE else Module.State.OVERLOADED } }
    inRow(rowIndex) {
        SlotRow(
            modifier = Modifier.testTag(testTag),
            contextActions = if (index < 0) emptyList() else listOf(
                SlotContextAction.clear {
                    // The info keeps the type, charge, state and index, so undoing the removal can
                    // recreate the module effect as it was.
                    val info = RemoteModuleEffectInfo(module.type, module.loadedCharge?.type, module.state, index)
                    undoRedoQueue.performAndAppend(ModuleEffectReplacement(fit!!, info, null))
                },
                SlotContextAction("Toggle Primary State", null, listOf(TogglePrimaryState), togglePrimary),
                SlotContextAction("Toggle Online State", null, listOf(ToggleOnlineState), toggleOnline),
            ),
            editedRowContent = null,
        ) {
            // Given a carousel holding only the module's own type. The spool-up and adaptation
            // selectors do nothing here.
            with(RemoteEffectModuleSlotContent(remoteEffect)) {
                content(module, null, remember(module.type) { Carousel(listOf(module.type)) }, togglePrimary, toggleOverloaded, toggleOnline, {}, {})
            }
        }
    }
    // A module that cannot load charges takes one row. Otherwise a display-only charge row
    // follows, reading "No charge" when nothing is loaded.
    if (!module.canLoadCharges)
        return 1
    RemoteItemRow(rowIndex + 1, module.loadedCharge?.type?.name ?: "No charge", module.loadedCharge?.type)
    return 2
}

/**
 * The row of a drone effect of [fit], which can be toggled and removed.
 */
@Composable
private fun GridScope.RemoteDroneRow(rowIndex: Int, fit: Fit, droneEffect: DroneEffect) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val group = droneEffect.droneGroup
    // The drone effect's position in the fit's drone effects. Edits look the group up at this
    // index when they run.
    val index = fit.remoteEffects.allDrone.indexOf(droneEffect)
    // Reads `active` when clicked. Perform sets the opposite, and revert sets the value read.
    val toggleActive = {
        val active = group.active
        undoRedoQueue.performAndAppend(fitEdit(
            perform = { setActive(fit.remoteEffects.allDrone[index].droneGroup, !active) },
            revert = { setActive(fit.remoteEffects.allDrone[index].droneGroup, active) },
        ))
    }
    inRow(rowIndex) {
        SlotRow(
            contextActions = listOf(
                SlotContextAction.clear {
                    // The info keeps the index, type, size and active state, so undoing the
                    // removal restores the group.
                    undoRedoQueue.performAndAppend(DroneEffectReplacement(fit, RemoteDroneEffectInfo(index, group.type, group.size, group.active), null))
                },
                SlotContextAction("Toggle Active State", null, listOf(TogglePrimaryState), toggleActive),
            ),
            editedRowContent = null,
        ) {
            // Pressing the state icon toggles the group's active state, the same as the context
            // action.
            cell(GridCols.STATE_ICON) { Icons.ItemEnabledState(enabled = group.active, modifier = Modifier.onMousePress(consume = true) { toggleActive() }) }
            RemoteItemCells("${group.size}x ${group.type.name}", group.type)
        }
    }
}

@Composable
private fun GridScope.RemoteEffectsSection(
    firstRowIndex: Int,
    isFirst: Boolean,
    fit: Fit,
    title: String,
    actions: RemoteEffectFitActions,
): Int {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val fitOpener = LocalFitOpener.current
    // The section's effects come from the `Fit.effects` of `actions`. For command effects,
    // auxiliary ones are left out.
    val effects = with(actions) { fit.effects }
    // Chosen by identity of the actions object. Any object other than the command and hostile ones
    // gets the friendly set.
    val effectSet = when (actions) {
        CommandEffectFitActions -> fit.remoteEffects.command
        HostileEffectFitActions -> fit.remoteEffects.hostile
        else -> fit.remoteEffects.friendly
    }
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString(title))
    // `key(effect)` ties each effect's remembered state to the effect rather than to its position,
    // so removing one effect does not pass its state to the next.
    for ((slotIndex, effect) in effects.withIndex()) key(effect) {
        inRow(rowIndex++) {
            // Falls back to the source ship's type name when the source fit has no stored handle.
            val sourceName = IxlavikContext.fits.handleOfOrNull(effect.source)?.name ?: effect.source.ship.type.name
            SlotRow(
                modifier = Modifier.testTag("${title.lowercase().replace(' ', '-')}-row-$slotIndex"),
                contextActions = remember(effect, slotIndex) {
                    listOf(
                        SlotContextAction.clear { undoRedoQueue.performAndAppend(actions.removeRemoteFitEffectAction(fit, slotIndex)) },
                        SlotContextAction.toggleEnabledState {
                            undoRedoQueue.performAndAppend(actions.toggleRemoteFitEffectEnabledAction(fit, slotIndex))
                        },
                        SlotContextAction("Open in New Window") {
                            // Opens only when the source fit has a stored handle. Otherwise it
                            // does nothing.
                            IxlavikContext.fits.handleOfOrNull(effect.source)?.let { fitOpener.openFitInSecondaryWindow(it) }
                        },
                    )
                },
                editedRowContent = null,
            ) {
                cell(GridCols.STATE_ICON) {
                    Icons.ItemEnabledState(
                        enabled = effect.enabled,
                        modifier = Modifier.onMousePress(consume = true) {
                            undoRedoQueue.performAndAppend(actions.toggleRemoteFitEffectEnabledAction(fit, slotIndex))
                        },
                    )
                }
                cell(GridCols.TYPE_ICON) { TypeIconCellContent(effect.source.ship.type) }
                cell(GridCols.NAME, colSpan = 4) { Text("$sourceName (${effect.source.ship.type.name})", maxLines = 1) }
            }
        }
        // Each fit effect row is followed by display-only rows for its modules (one or two rows
        // each) and one row for each of its drone groups.
        for (module in effect.affectingModules)
            rowIndex += RemoteModuleRows(rowIndex, module, effect)
        for (droneGroup in effect.affectingDrones)
            RemoteItemRow(rowIndex++, "${droneGroup.size}x ${droneGroup.type.name}", droneGroup.type)
    }
    val tag = title.lowercase().replace(' ', '-')
    // Then come the fit's own module and drone effects, which can be toggled and removed. Their
    // test tags are numbered from 0 in each section.
    for ((i, moduleEffect) in effectSet.module.withIndex())
        rowIndex += RemoteModuleRows(rowIndex, moduleEffect.module, moduleEffect.remoteEffect, fit, "$tag-module-$i")
    for (droneEffect in effectSet.drone)
        RemoteDroneRow(rowIndex++, fit, droneEffect)
    // A trailing empty row adds an effect. The command section uses its own edited content, and
    // the others use a selector suggesting fits, modules and drones.
    inRow(rowIndex++) {
        SlotRow(
            modifier = Modifier.testTag("${title.lowercase().replace(' ', '-')}-row-empty"),
            editedRowContent = { onEditingCompleted ->
                val dialogs = LocalStandardDialogs.current
                val handler = remember(fit, actions, undoRedoQueue, dialogs) { RemoteEffectSelectionHandler(undoRedoQueue, actions, fit, dialogs) }
                val onSelected = { selection: RemoteEffectSelection ->
                    handler(selection)
                    onEditingCompleted()
                }
                if (actions == CommandEffectFitActions)
                    EditedCommandEffectRowContent.content(this, onSelected, onEditingCompleted)
                else
                    RemoteEffectSelectorRow("Fit, module or drone name", rememberRemoteEffectAutoSuggest(fit, actions), onSelected, onEditingCompleted)
            },
        ) {
            // For example, "Hostile Effects" gives "Empty hostile effect slot".
            EmptyRowContent(text = "Empty ${title.lowercase().removeSuffix("s")} slot")
        }
    }
    // The title, one row per effect, the rows of its modules and drones, the fit's own module and
    // drone effect rows, and the empty row.
    return rowIndex - firstRowIndex
}

/**
 * Suggests the fits other than [fit] by name, as fits whose effects can act on it.
 */
@Composable
fun rememberCommandingFitsAutoSuggest(fit: Fit): AutoSuggest<FitHandle> = remember(fit) {
    // Drops the fit itself by comparing each handle's loaded engine fit with it. A null result
    // from the fit search is passed on as null.
    AutoSuggest { query -> IxlavikContext.fitsAutoSuggest(query)?.filter { IxlavikContext.fits.loadedEngineFitOf(it) != fit } }
}

/**
 * [rememberCommandingFitsAutoSuggest]'s fits as remote effect selections.
 */
@Composable
private fun rememberFitSelectionAutoSuggest(fit: Fit): AutoSuggest<RemoteEffectSelection.Fit> {
    val fitsAutoSuggest = rememberCommandingFitsAutoSuggest(fit)
    // Each suggested fit handle is wrapped as a fit selection.
    return remember(fitsAutoSuggest) { AutoSuggest { query -> fitsAutoSuggest(query)?.map { RemoteEffectSelection.Fit(it) } } }
}

/**
 * The fits, and the modules and drones whose effects on a target are those of [actions] (friendly
 * or hostile), as remote effect selections.
 */
@Composable
private fun rememberRemoteEffectAutoSuggest(fit: Fit, actions: RemoteEffectFitActions): AutoSuggest<RemoteEffectSelection> {
    // Remembered on the fit suggestions and the actions. The fit suggestions are already
    // remembered per fit.
    val fitsAutoSuggest = rememberFitSelectionAutoSuggest(fit)
    return remember(fitsAutoSuggest, actions) {
        val data = fit.engine.data
        // Keeps only module and drone types that can be projected. For friendly effects only
        // assistive ones are kept, and for other effects only non-assistive ones.
        val items = IxlavikContext.autoSuggest.allMarketItems.filterResults {
            ((it is ModuleType) || (it is DroneType)) && data.isProjected(it) && (data.isAssistive(it) == (actions == FriendlyEffectFitActions))
        }
        // Fit suggestions are joined with item suggestions. A drone is suggested as a group of
        // `DefaultDroneGroupSize`.
        fitsAutoSuggest + AutoSuggest { query ->
            items(query).map { if (it is ModuleType) RemoteEffectSelection.Module(it) else RemoteEffectSelection.Drone(it as DroneType, DefaultDroneGroupSize) }
        }
    }
}

/**
 * The row picking the source of a remote effect by the name [label] asks for.
 */
@Composable
fun <T : RemoteEffectSelection> GridScope.GridRowScope.RemoteEffectSelectorRow(
    label: String,
    autoSuggest: AutoSuggest<T>,
    onSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
) = SelectorRow(
    onSlotSelected = onSelected,
    onEditingCancelled = onEditingCancelled,
    autoSuggest = autoSuggest,
    nameOf = {
        when (it) {
            is RemoteEffectSelection.Fit -> it.fitHandle.name
            is RemoteEffectSelection.Module -> it.moduleType.name
            is RemoteEffectSelection.Drone -> "${it.amount}x ${it.droneType.name}"
        }
    },
    placeholder = label,
)

/**
 * The name of an incoming damage source picked by [IncomingDamageSelection], after its amount.
 */
private fun damageSelectionText(selection: IncomingDamageSelection, amount: Int?): String {
    // The source's name. An exact damage source is named by its damage type followed by "damage".
    val name = when (selection) {
        is IncomingDamageSelection.Fit -> selection.source.name
        is IncomingDamageSelection.Ammo -> selection.chargeType.name
        is IncomingDamageSelection.Drone -> selection.droneType.name
        is IncomingDamageSelection.ExactDamage -> "${selection.damageType.displayName} damage"
    }
    // With an amount, e.g. 5, the text is "5", then `AmountSeparator`, then the name. Without one,
    // it is just the name.
    return if (amount == null) name else "$amount$AmountSeparator$name"
}

/**
 * What recreates [this] effect, at [index] of its fit's incoming damage, [enabled] or not.
 */
private fun DamageEffect.info(index: Int, enabled: Boolean = this.enabled): DamageEffectInfoWithVariableAmount = when (this) {
    is DamageEffect.Fit -> FitDamageEffectInfo(index, enabled, amount, IxlavikContext.fits.handleOf(source))
    is DamageEffect.Ammo -> AmmoDamageEffectInfo(index, enabled, amount, chargeType)
    is DamageEffect.Drone -> DroneDamageEffectInfo(index, enabled, droneGroup.size, droneGroup.type)
    is DamageEffect.ExactType -> ExactDamageEffectInfo(index, enabled, damage.roundToInt(), damageType)
}

/**
 * The actions of row [index] of [fit]'s incoming damage (an empty row past the last effect adds
 * one); each replaces the row's effect through the undo queue.
 */
private fun incomingDamageSlotActions(fit: Fit, index: Int, undoRedoQueue: FitEditorUndoRedoQueue): IncomingDamageSlotActions {
    // Null for the empty row past the last effect, and then the actions add a new effect instead
    // of replacing one.
    val effect = fit.incomingDamage.effects.getOrNull(index)
    val current = effect?.info(index)
    // New effects start enabled. A replacement keeps the enabled state of the effect it replaces.
    val enabled = effect?.enabled ?: true
    fun replace(added: DamageEffectInfo?) = undoRedoQueue.performAndAppend(DamageEffectReplacement(fit, current, added))
    // Each action replaces the current effect, as one undoable step. Adding to the amount happens
    // only if the result stays at least 1, so "Remove One" on an amount of 1 does nothing.
    // Clearing and toggling do nothing on the empty row.
    return IncomingDamageSlotActions(
        setFromFit = { amount, fitHandle -> replace(FitDamageEffectInfo(index, enabled, amount, fitHandle)) },
        setFromDrone = { amount, droneType -> replace(DroneDamageEffectInfo(index, enabled, amount, droneType)) },
        setFromAmmo = { amount, chargeType -> replace(AmmoDamageEffectInfo(index, enabled, amount, chargeType)) },
        setFromExactDamage = { damageType, damage -> replace(ExactDamageEffectInfo(index, enabled, damage, damageType)) },
        addAmount = { delta -> if ((current != null) && (current.amount + delta >= 1)) replace(current.withAmount(current.amount + delta)) },
        clear = { if (current != null) replace(null) },
        toggleEnabled = { if (effect != null) replace(effect.info(index, !effect.enabled)) },
    )
}

@Composable
private fun GridScope.IncomingDamageSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val eveData = IxlavikContext.eveData
    val effects = fit.incomingDamage.effects
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Incoming Damage"))
    // `0..effects.size` includes one index past the last effect, which gives the empty row. For
    // example, two effects give rows for indices 0 and 1, then an empty row at 2. A selection
    // without an amount is added with an amount of 1.
    for (index in 0..effects.size) inRow(rowIndex++) {
        val effect = effects.getOrNull(index)
        // The actions are rebuilt on each composition, so they capture the effect currently at
        // this index.
        val actions = incomingDamageSlotActions(fit, index, undoRedoQueue)
        SlotRow(
            modifier = Modifier.testTag(if (effect == null) "incoming-damage-row-empty" else "incoming-damage-row-$index"),
            contextActions = if (effect == null) emptyList() else listOf(
                SlotContextAction.clear(actions.clear),
                SlotContextAction.toggleEnabledState(actions.toggleEnabled),
                SlotContextAction("Add One", { Icons.PlusOne() }, listOf(AddOne)) { actions.addAmount(1) },
                SlotContextAction("Remove One", { Icons.MinusOne() }, listOf(RemoveOne)) { actions.addAmount(-1) },
            ),
            editedRowContent = { onEditingCompleted ->
                SelectorRow(
                    onSlotSelected = { (selection, amount): Pair<IncomingDamageSelection, Int?> ->
                        when (selection) {
                            is IncomingDamageSelection.Fit -> actions.setDamageFit(amount ?: 1, selection.source)
                            is IncomingDamageSelection.Ammo -> actions.setDamageAmmo(amount ?: 1, selection.chargeType)
                            is IncomingDamageSelection.Drone -> actions.setDamageDrone(amount ?: 1, selection.droneType)
                            is IncomingDamageSelection.ExactDamage -> actions.setExactDamage(selection.damageType, amount ?: 1)
                        }
                        onEditingCompleted()
                    },
                    onEditingCancelled = onEditingCompleted,
                    autoSuggest = remember(eveData) {
                        // Suggests fits, drone types, charge types whose names contain the query,
                        // and damage types whose "<name> damage" contains it. Charges and damage
                        // types are suggested only for a non-blank query.
                        val selections = AutoSuggest { query -> IxlavikContext.fitsAutoSuggest(query)?.map(IncomingDamageSelection::Fit) } +
                                AutoSuggest { query -> IxlavikContext.autoSuggest.droneTypes(query)?.map(IncomingDamageSelection::Drone) } +
                                AutoSuggest { query ->
                                    eveData.chargeTypes.filter { it.name.contains(query, ignoreCase = true) && query.isNotBlank() }.map(IncomingDamageSelection::Ammo)
                                } +
                                AutoSuggest { query ->
                                    DamageType.entries.filter { query.isNotBlank() && "${it.displayName} damage".contains(query, ignoreCase = true) }
                                        .map(IncomingDamageSelection::ExactDamage)
                                }
                        // Splits the typed text into an amount and a name, e.g. "5x Hobgoblin I".
                        // The sources are searched with the name part, and each result is paired
                        // with the amount, which is null if none was typed.
                        AutoSuggest { text -> parseAmountAndName(text).let { (query, amount) -> selections(query).map { it to amount } } }
                    },
                    nameOf = { (selection, amount) -> damageSelectionText(selection, amount) },
                    placeholder = "Fit, ammo, drone or damage type, e.g. 5x Hobgoblin I",
                )
            },
        ) {
            if (effect == null) {
                // The empty row shows only the placeholder content.
                emptyDamageRowContent(this)
            } else {
                // Exact damage is shown rounded, e.g. 12.6 becomes "13", followed by the damage
                // type's name and "damage".
                val text = when (effect) {
                    is DamageEffect.Fit -> "${effect.amount}x ${IxlavikContext.fits.handleOfOrNull(effect.source)?.name ?: effect.source.ship.type.name}"
                    is DamageEffect.Ammo -> "${effect.amount}x ${effect.chargeType.name}"
                    is DamageEffect.Drone -> "${effect.droneGroup.size}x ${effect.droneGroup.type.name}"
                    is DamageEffect.ExactType -> "${effect.damage.roundToInt()} ${effect.damageType.displayName} damage"
                }
                cell(GridCols.STATE_ICON) {
                    // Pressing the state icon toggles the effect, the same as the context action.
                    Icons.ItemEnabledState(enabled = effect.enabled, modifier = Modifier.onMousePress(consume = true) { actions.toggleEnabled() })
                }
                cell(GridCols.NAME, colSpan = 4) { Text(text, maxLines = 1) }
            }
        }
    }
    // One title row, one row per effect, and the empty row, i.e. effects.size + 2.
    return rowIndex - firstRowIndex
}
