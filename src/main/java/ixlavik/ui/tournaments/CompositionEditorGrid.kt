/*
 * Builds the grid editor for a tournament composition. Each ship slot gets one row with the ship,
 * its cost or amount, its fit and the fit's EHP, active tank and DPS; the totals, a utilities
 * summary and a note field follow the grid. For each composition, CompositionEditor remembers a
 * CompositionShipsSelectionModel bounded by slotCount and a ShipSlotActions that tracks which
 * slot's ship or fit is being edited and applies edits to the composition. Key shortcuts on the
 * focusable column act on the selected slot only while nothing is being edited. Per-ship costs and
 * rule violations are derived states that are recomputed as the composition changes and passed
 * down to the rows and totals.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.PhysicalKey
import compose.input.onKeyShortcut
import compose.utils.SingleLineText
import compose.utils.requestFocusWhenMousePressed
import compose.utils.requestInitialFocus
import compose.widgets.AutoSuggestTextField
import compose.widgets.DropdownMenuItem
import compose.widgets.GridScope
import compose.widgets.IconButton
import compose.widgets.SimpleGrid
import compose.widgets.SimpleGridHeaderRow
import compose.widgets.SingleItemSelectionModel
import compose.widgets.moveSelectionWithKeys
import eve.data.EveData
import eve.data.asDps
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond
import eve.data.types.ShipType
import ixlavik.IxlavikContext
import ixlavik.fitting.damagePerSecondByType
import ixlavik.tournaments.Composition
import ixlavik.tournaments.CompositionRules
import ixlavik.tournaments.DoctrineCompositionRules
import ixlavik.tournaments.DraftCompositionRules
import ixlavik.tournaments.PointsCompositionRules
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField
import ixlavik.ui.base
import ixlavik.ui.tooltip

/**
 * The widths of the editor's columns, by [GridCols]; the ship and fit columns share the rest.
 */
private val ColumnWidths: List<Dp> = listOf(24.dp, 28.dp, Dp.Unspecified, 96.dp, Dp.Unspecified, 80.dp, 90.dp, 70.dp)

/**
 * One alignment per column in GridCols order, as in ColumnWidths: icons are centered, ship and fit
 * names sit at the start and numbers at the end.
 */
private val ColumnAlignment = AlignmentListGetter(
    listOf(
        Alignment.Center, Alignment.Center, Alignment.CenterStart, Alignment.CenterEnd,
        Alignment.CenterStart, Alignment.CenterEnd, Alignment.CenterEnd, Alignment.CenterEnd,
    )
)

/**
 * Any Enter, or F2, starts picking the selected slot's ship.
 */
private val EditShipKeyShortcut = KeyShortcut.anyEnter() + KeyShortcut(PhysicalKey(Key.F2))
/**
 * Alt+Enter starts picking the selected slot's fit.
 */
private val EditFitKeyShortcut = KeyShortcut(KeyboardModifierMatcher(alt = true), PhysicalKey(Key.Enter))
/**
 * Space or T toggles whether the selected ship is active.
 */
private val ToggleActiveKeyShortcut = KeyShortcut(PhysicalKey(Key.Spacebar)) + KeyShortcut(PhysicalKey(Key.T))

/**
 * The number of slots the editor shows: the composition's ships and one empty slot after them, and
 * at least as many as the rules have places for.
 */
private fun slotCount(rules: CompositionRules, composition: Composition): Int = when (rules) {
    is PointsCompositionRules -> maxOf(rules.maxCompositionSize, composition.size + 1)
    is DraftCompositionRules -> maxOf(rules.positions.size, composition.size + 1)
    // A doctrine has no fixed places, so it shows only its ships plus one empty slot. Under points
    // rules with maxCompositionSize 10, 4 ships give 10 slots and 12 ships give 13.
    DoctrineCompositionRules -> composition.size + 1
}

/**
 * Why each ship of the composition breaks the rules, or null where it doesn't.
 */
private fun shipsIllegalityReason(eveData: EveData, rules: CompositionRules, composition: Composition): List<String?> = when (rules) {
    is PointsCompositionRules -> rules.compositionShipsIllegalityReason(eveData, composition)
    is DraftCompositionRules -> composition.ships.mapIndexed { index, ship ->
        val position = rules.positions.getOrNull(index)
        // A ship past the last draft position is legal if any position allows its type; a ship
        // within the positions must suit its own position.
        when {
            ship == null -> null
            position == null -> if (rules.positions.any { ship.shipType in it.legalShipTypes }) null else "Not allowed in any position"
            ship.shipType !in position.legalShipTypes -> "Not allowed as ${position.name}"
            else -> null
        }
    }
    // Doctrines set no limits, so every ship is legal; one null per ship keeps the list aligned
    // with the slots.
    DoctrineCompositionRules -> composition.ships.map { null }
}

/**
 * The selection of a ship slot in the composition editor; any of [slotCount] slots can be selected.
 */
class CompositionShipsSelectionModel(private val slotCount: () -> Int) : SingleItemSelectionModel() {
    /**
     * slotCount is read on each call, so the bound follows the composition as it grows or shrinks;
     * with 6 slots, index 5 is the last one selectable.
     */
    override fun getMaxSelectableIndex() = slotCount() - 1
}

/**
 * The edits of the composition's ship slots, and which slot is being edited.
 */
class ShipSlotActions(
    private val composition: Composition,
    private val onEditingStopped: () -> Unit = {},
) {
    /**
     * The slot whose ship is being picked.
     */
    var editedShipIndex: Int? by mutableStateOf(null)
        private set

    /**
     * The slot whose fit is being picked.
     */
    var editedFitIndex: Int? by mutableStateOf(null)
        private set

    // Editing a ship and editing a fit exclude each other: starting one ends the other.
    fun editShip(index: Int) {
        editedFitIndex = null
        editedShipIndex = index
    }

    fun editFit(index: Int) {
        // An empty slot has no fit to pick, so the call does nothing.
        if (composition[index] == null) return
        editedShipIndex = null
        editedFitIndex = index
    }

    fun stopEditing() {
        editedShipIndex = null
        editedFitIndex = null
        // Runs after both indices are cleared; CompositionEditor uses it to give focus back to the
        // grid.
        onEditingStopped()
    }

    /**
     * Puts a ship of the given type into the slot; it keeps the slot's active state and amount, and
     * its fit if the ship type is the same.
     */
    fun setShip(index: Int, shipType: ShipType) {
        val current = composition[index]
        // Replaces the slot's ship: the amount is kept, the fit only when the ship type is the
        // same, and a ship put into an empty slot starts active.
        composition[index] = Composition.Ship(
            composition = composition,
            shipType = shipType,
            amount = current?.amount,
            fitId = current?.fitId?.takeIf { current.shipType == shipType },
            active = current?.active ?: true,
        )
    }

    // Does nothing on an empty slot; a null fitId clears the fit.
    fun setFit(index: Int, fitId: Int?) {
        composition[index]?.fitId = fitId
    }

    /**
     * Empties the slot; a doctrine has no fixed slots, so its ship is removed instead.
     */
    fun clear(index: Int) {
        // removeAt moves each later ship up one slot; under other rules the slot keeps its place
        // and is emptied.
        if (composition.tournament.rules.compositionRules == DoctrineCompositionRules)
            composition.removeAt(index)
        else
            composition[index] = null
    }

    fun toggleActive(index: Int) {
        composition[index]?.let { it.active = !it.active }
    }

    fun setAmount(index: Int, amount: Int) {
        // Amounts below 1 become 1, so decreasing an amount of 1 leaves it at 1.
        composition[index]?.amount = amount.coerceAtLeast(1)
    }
}

/**
 * Edits the ships of a composition, with their fits and stats, and its note; below them, the
 * totals the rules limit and the utilities summary.
 */
@Composable
fun CompositionEditor(composition: Composition, modifier: Modifier = Modifier) {
    val tournament = composition.tournament
    val rules = tournament.rules.compositionRules
    // Derived, so the number of rows updates when ships are added or removed; remembered per
    // composition.
    val slotCount by remember(composition) { derivedStateOf { slotCount(rules, composition) } }
    // The lambda reads the derived slotCount on each call, so the selection bound follows it.
    val selectionModel = remember(composition) { CompositionShipsSelectionModel { slotCount } }
    val focusRequester = remember { FocusRequester() }
    // Focus returns to the grid when a ship or fit has been picked
    val slotActions = remember(composition) { ShipSlotActions(composition) { focusRequester.requestFocus() } }
    // Null unless the rules are points rules; otherwise it holds one cost per ship by slot index,
    // recomputed as the composition changes.
    val shipsCost: State<List<Int?>?> = remember(composition) {
        derivedStateOf { (rules as? PointsCompositionRules)?.shipsCost(composition) }
    }
    // One reason or null per ship, recomputed as the ships change; each row reads its entry by
    // index.
    val shipsIllegalityReason = remember(composition) {
        derivedStateOf { shipsIllegalityReason(tournament.eveData, rules, composition) }
    }

    // Wraps a slot action so a shortcut acts on the selected slot only while no ship or fit is
    // being edited, and does nothing when no slot is selected.
    fun onSelectedSlot(action: (Int) -> Unit): () -> Unit = {
        if ((slotActions.editedShipIndex == null) && (slotActions.editedFitIndex == null))
            selectionModel.selectedIndex?.let(action)
    }

    // focusRequester comes before focusable, so requestFocus, whether from a mouse press or from
    // stopEditing, targets this column and its shortcuts.
    Column(
        modifier
            .focusRequester(focusRequester)
            .requestFocusWhenMousePressed(focusRequester)
            .focusable()
            .moveSelectionWithKeys(selectionModel)
            .onKeyShortcut(EditFitKeyShortcut, action = onSelectedSlot(slotActions::editFit))
            .onKeyShortcut(EditShipKeyShortcut, action = onSelectedSlot(slotActions::editShip))
            .onKeyShortcut(KeyShortcut.deleteItem, action = onSelectedSlot(slotActions::clear))
            .onKeyShortcut(ToggleActiveKeyShortcut, action = onSelectedSlot(slotActions::toggleActive))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin, vertical = IxlavikTheme.spacing.verticalEdgeMargin)
    ) {
        SimpleGridHeaderRow(Modifier.fillMaxWidth(), ColumnWidths, ColumnAlignment) {
            for (index in 0 until GridCols.COUNT) {
                val title = when (index) {
                    GridCols.SHIP -> "Ship"
                    // The column that shows cost under points rules shows the amount in doctrines
                    // and stays untitled in drafts.
                    GridCols.COST -> when (rules) {
                        is PointsCompositionRules -> "Cost"
                        DoctrineCompositionRules -> "Amount"
                        else -> ""
                    }
                    GridCols.FIT -> "Fit"
                    GridCols.EHP -> "EHP"
                    GridCols.ACTIVE_TANK -> "Active Tank"
                    GridCols.DPS -> "DPS"
                    else -> ""
                }
                Box(cellWidthModifier(Modifier, index), contentAlignment = defaultCellContentAlignment(index)) {
                    SingleLineText(title, style = IxlavikTheme.textStyles.caption)
                }
            }
        }
        SimpleGrid(
            columnWidths = ColumnWidths,
            selectionModel = selectionModel,
            modifier = Modifier.fillMaxWidth(),
            defaultRowModifier = Modifier.height(IxlavikTheme.sizes.fitEditorSlotRowHeight),
            columnAlignment = ColumnAlignment,
        ) {
            // One row per slot up to slotCount, empty slots included.
            for (index in 0 until slotCount) {
                inRow(index) {
                    // The result of ShipSlotRowContent is invoked here, inside the row's scope.
                    ShipSlotRowContent(
                        scope = this,
                        ship = composition[index],
                        composition = composition,
                        index = index,
                        selectionModel = selectionModel,
                        slotActions = slotActions,
                        shipsCost = shipsCost,
                        shipsIllegalityReason = shipsIllegalityReason,
                    ).invoke()
                }
            }
        }
        // The totals reuse the derived costs instead of computing them again.
        CompositionTotals(composition, rules, shipsCost)
        UtilitiesSummary(composition)
        IxlavikTheme.TextField(
            text = composition.note,
            onTextChange = { composition.note = it },
            modifier = Modifier.fillMaxWidth().padding(top = IxlavikTheme.spacing.larger),
            label = ComposableSingletonsCompositionEditor.notesLabel,
        )
    }
}

/**
 * The row of an empty slot: the position it stands for (in a draft), or the ship selector while
 * a ship is being picked for it.
 */
@Composable
fun EmptyShipSlotRow(
    scope: GridScope,
    composition: Composition,
    index: Int,
    selectionModel: CompositionShipsSelectionModel,
    slotActions: ShipSlotActions,
) = with(scope) {
    // Clicking anywhere on the row selects it; clicking the placeholder text also starts picking a
    // ship.
    row(scope.defaultRowModifier.clickable { selectionModel.selectIndex(index) }, index) {
        emptyCell(GridCols.STATE_ICON)
        emptyCell(GridCols.SHIP_ICON)
        // The ship and cost columns are merged, so the selector or placeholder gets both widths.
        cell(GridCols.SHIP, colSpan = 2) {
            if (slotActions.editedShipIndex == index) {
                ShipSelector(index, slotActions)
            } else {
                val rules = composition.tournament.rules.compositionRules
                // In a draft, a slot that has a position shows the position's name in brackets;
                // slots past the positions, and all slots under other rules, show "Empty slot".
                val placeholder = (rules as? DraftCompositionRules)?.positions?.getOrNull(index)?.let { "[${it.name}]" } ?: "Empty slot"
                Text(
                    text = placeholder,
                    modifier = Modifier.clickable { slotActions.editShip(index) },
                    color = IxlavikTheme.colors.menuItemSecondary(),
                )
            }
        }
    }
}

/**
 * The row of a slot with a ship: whether it's active, the ship, its cost (or amount, in a
 * doctrine), its fit and the fit's EHP, active tank and DPS. A ship the rules don't allow is
 * marked, with the reason in a tooltip.
 */
@Composable
fun ShipSlotRow(
    scope: GridScope,
    composition: Composition,
    index: Int,
    ship: Composition.Ship,
    cost: Int?,
    illegalityReason: String?,
    selectionModel: CompositionShipsSelectionModel,
    slotActions: ShipSlotActions,
) = with(scope) {
    // A ship the rules reject gets the error background, with its reason as the row's tooltip.
    val rowModifier = if (illegalityReason == null) scope.defaultRowModifier
        else scope.defaultRowModifier.background(IxlavikTheme.colors.base().errorBackground).tooltip(illegalityReason)
    row(rowModifier, index) {
        cell(GridCols.STATE_ICON) {
            // Clicking the state icon toggles the ship's active state, as Space or T do on the
            // selected row.
            Icons.ItemEnabledState(ship.active, Modifier.clickable { slotActions.toggleActive(index) })
        }
        cell(GridCols.SHIP_ICON) {
            Icons.EveItemType(ship.shipType, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
        }
        // While the ship is being picked, the selector spans the ship and cost columns in place of
        // the name and cost.
        if (slotActions.editedShipIndex == index) {
            cell(GridCols.SHIP, colSpan = 2) { ShipSelector(index, slotActions) }
        } else {
            cell(GridCols.SHIP) {
                SingleLineText(ship.shipType.name)
            }
            cell(GridCols.COST) {
                // In a doctrine this cell edits the amount. Otherwise it shows the cost when the
                // rules gave one: 12 for an active ship, (12) for an inactive one.
                if (composition.tournament.rules.compositionRules == DoctrineCompositionRules) {
                    ShipAmountEditor(ship.amountOrOne) { slotActions.setAmount(index, it) }
                } else if (cost != null) {
                    SingleLineText(if (ship.active) cost.toString() else "($cost)")
                }
            }
        }
        cell(GridCols.FIT) {
            FitSelector(ship, index, slotActions)
        }
        // Read once into a local, so the null check and the key use the same id.
        val fitId = ship.fitId
        if (fitId == null) {
            emptyCell(GridCols.EHP)
            emptyCell(GridCols.ACTIVE_TANK)
            emptyCell(GridCols.DPS)
        } else key(fitId) {
            val fits = IxlavikContext.fits
            val fit = fits.rememberEngineFitOf(fits.handleById(fitId), onError = { })
            // When no engine fit is returned, the three stat cells stay empty.
            if (fit == null) {
                emptyCell(GridCols.EHP)
                emptyCell(GridCols.ACTIVE_TANK)
                emptyCell(GridCols.DPS)
            } else {
                val defenses = fit.defenses
                cell(GridCols.EHP) {
                    SingleLineText(defenses.ehp.asHitPoints(ehp = true, withUnits = false))
                }
                cell(GridCols.ACTIVE_TANK) {
                    // Active tank is the sum of the local repair of shield, armor and structure.
                    val activeTank = defenses.shield.ehpRepairedLocally + defenses.armor.ehpRepairedLocally + defenses.structure.ehpRepairedLocally
                    SingleLineText(activeTank.asHitpointsPerSecond(ehp = true, withUnits = false))
                }
                cell(GridCols.DPS) {
                    // DPS is the total over all damage types.
                    SingleLineText(fit.damagePerSecondByType().values.sum().asDps(withUnits = false))
                }
            }
        }
    }
}

/**
 * The amount of a doctrine's ship, with buttons to change it.
 */
@Composable
private fun ShipAmountEditor(amount: Int, onAmountChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The buttons pass the amount minus or plus one, and setAmount keeps the result at least
        // 1.
        IconButton(
            onClick = { onAmountChange(amount - 1) },
            modifier = Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall).semantics { contentDescription = "Decrease amount" },
        ) {
            ComposableSingletonsCompositionEditor.removeIcon()
        }
        SingleLineText(amount.toString(), style = IxlavikTheme.textStyles.body)
        IconButton(
            onClick = { onAmountChange(amount + 1) },
            modifier = Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall).semantics { contentDescription = "Increase amount" },
        ) {
            ComposableSingletonsCompositionEditor.addIcon()
        }
    }
}

/**
 * A field for picking the slot's ship by name; Escape leaves the slot as it was.
 */
@Composable
private fun ShipSelector(index: Int, slotActions: ShipSlotActions) {
    // Choosing a suggestion sets the ship and ends editing, which gives focus back to the grid.
    AutoSuggestTextField(
        modifier = Modifier.fillMaxWidth().onKeyShortcut(KeyShortcut.esc, onPreview = true) { slotActions.stopEditing() },
        autoSuggest = IxlavikContext.autoSuggest.shipTypes,
        autoSuggestItemToString = ShipType::name,
        onItemChosen = { shipType, _ ->
            slotActions.setShip(index, shipType)
            slotActions.stopEditing()
        },
        onItemChosenShortcut = KeyShortcut.anyEnter(),
        suggestedItemContent = ComposableSingletonsCompositionEditor.shipSuggestionContent,
    ) { value, onValueChange, textFieldModifier ->
        // A field without decorations, as it must fit in the row's height
        val textColor = LocalContentColor.current
        // Text and cursor both use the surrounding content color.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = textFieldModifier.fillMaxWidth().requestInitialFocus(),
            singleLine = true,
            textStyle = LocalTextStyle.current.copy(color = textColor),
            cursorBrush = SolidColor(textColor),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The hint is drawn only while the field is empty, beneath the inner text
                    // field.
                    if (value.text.isEmpty()) Text("Ship name", color = IxlavikTheme.colors.menuItemSecondary())
                    innerTextField()
                }
            },
        )
    }
}

/**
 * The slot's fit, which a click (or Alt+Enter) lets the user replace by another fit of the ship, or
 * by none.
 */
@Composable
private fun FitSelector(ship: Composition.Ship, index: Int, slotActions: ShipSlotActions) {
    val fits = IxlavikContext.fits
    // Null when the slot has no fit; the text then shows None in the secondary color.
    val fitHandle = ship.fitId?.let(fits::handleById)
    Box {
        Text(
            text = fitHandle?.name ?: "None",
            modifier = Modifier.fillMaxWidth().clickable { slotActions.editFit(index) },
            color = if (fitHandle == null) IxlavikTheme.colors.menuItemSecondary() else Color.Unspecified,
            maxLines = 1,
        )
        // Open only while this slot's fit is being picked; dismissing the menu ends editing.
        DropdownMenu(
            expanded = slotActions.editedFitIndex == index,
            onDismissRequest = slotActions::stopEditing,
        ) {
            // Only fits of this ship's type are offered; the list is remembered per ship type.
            val shipFits = remember(ship.shipType) { fits.handles.filter { it.shipTypeId == ship.shipType.itemId } }
            // The fits come first, so Down then Enter picks one
            for (fit in shipFits + listOf(null)) {
                // Choosing a fit stores its id, choosing None stores null, and either choice ends
                // editing.
                DropdownMenuItem(
                    onClick = {
                        slotActions.setFit(index, fit?.fitId)
                        slotActions.stopEditing()
                    }
                ) {
                    ComposableSingletonsCompositionEditor.fitChoiceContent(this, fit, fit?.name ?: "None")
                }
            }
        }
    }
}

/**
 * The number of active ships and, in a points tournament, their total cost against the rules'
 * limits; a total over its limit is shown as an error.
 */
@Composable
private fun CompositionTotals(composition: Composition, rules: CompositionRules, shipsCost: State<List<Int?>?>) {
    // Only active ships count, and their indices are kept to look up each ship's cost.
    val activeShips = composition.ships.withIndex().filter { it.value?.active == true }
    // The filter leaves only non-null ships, so the !! holds here; each ship adds its amountOrOne.
    val shipCount = activeShips.sumOf { it.value!!.amountOrOne }
    Row(Modifier.fillMaxWidth().padding(top = IxlavikTheme.spacing.small), verticalAlignment = Alignment.CenterVertically) {
        val errorColor = IxlavikTheme.colors.base().errorContent
        val unspecified = Color.Unspecified
        if (rules is PointsCompositionRules) {
            // A ship with no cost counts as 0. Active ships costing 10 and 15 give 25, and with
            // maxCompositionCost 20, "25/20" appears in the error color.
            val totalCost = activeShips.sumOf { shipsCost.value?.getOrNull(it.index) ?: 0 }
            Text(
                text = "${shipCount}/${rules.maxCompositionSize} ships",
                color = if (shipCount > rules.maxCompositionSize) errorColor else unspecified,
            )
            Text(
                text = "Total cost: ${totalCost}/${rules.maxCompositionCost}",
                modifier = Modifier.padding(start = IxlavikTheme.spacing.larger),
                color = if (totalCost > rules.maxCompositionCost) errorColor else unspecified,
            )
        } else {
            Text("$shipCount ships")
        }
    }
}

/**
 * How many modules of each utility the active ships carry, and on which ships.
 */
@Composable
private fun UtilitiesSummary(composition: Composition) {
    val eveData = composition.tournament.eveData
    // Starts as an empty list and is replaced each time activeShipFits runs; it restarts for a new
    // composition. snapshotFlow emits only when the list of triples differs from the previous one.
    val shipFits by produceState(emptyList(), composition) {
        // Reloaded when a ship, its fit or its active state changes; the fits' own changes are read
        // by the lines below
        snapshotFlow { composition.ships.map { Triple(it?.shipType, it?.fitId, it?.active) } }
            .collect { value = activeShipFits(composition) }
    }
    // Recomputed when the ship fits change, and whenever state read by utilitiesSummaryLines
    // changes.
    val lines by remember(composition) { derivedStateOf { utilitiesSummaryLines(eveData, shipFits) } }
    Column(Modifier.padding(top = IxlavikTheme.spacing.larger)) {
        Text("Utilities", style = IxlavikTheme.textStyles.mediumHeading)
        if (lines.isEmpty()) {
            Text("None", color = IxlavikTheme.colors.menuItemSecondary())
        }
        for (line in lines) {
            Row {
                Text("${line.count}x ${line.name}")
                // The offline count and the plain-text summary are appended only when present.
                if (line.offlineCount > 0) {
                    Text(
                        text = " (${line.offlineCount} offline)",
                        color = IxlavikTheme.colors.menuItemSecondary(),
                    )
                }
                if (line.plainTextSummary.isNotEmpty()) {
                    Text(
                        text = ": ${line.plainTextSummary}",
                        color = IxlavikTheme.colors.menuItemSecondary(),
                    )
                }
            }
        }
    }
}
