/*
 * Draws one ship slot row of a composition's grid as a composable object: a null ship gives the
 * empty-slot row, and otherwise the filled row gets that slot's cost and illegality reason, looked
 * up by index in the shared state lists.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import compose.widgets.GridScope
import compose.widgets.SingleItemSelectionModel
import ixlavik.tournaments.Composition

/**
 * Content of a composition's ship slot row: [ShipSlotRow] for a filled slot, [EmptyShipSlotRow]
 * for an empty one.
 */
internal class ShipSlotRowContent(
    private val scope: GridScope,
    private val ship: Composition.Ship?,
    private val composition: Composition,
    private val index: Int,
    private val selectionModel: CompositionShipsSelectionModel,
    private val slotActions: ShipSlotActions,
    private val shipsCost: State<List<Int?>?>,
    private val shipsIllegalityReason: State<List<String?>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val ship = ship
        if (ship == null) {
            EmptyShipSlotRow(scope, composition, index, selectionModel, slotActions)
        } else {
            // Reading both states here makes the row recompose when they change; a null cost list
            // gives a null cost for this row, but the illegality list must cover the index.
            ShipSlotRow(
                scope,
                composition,
                index,
                ship,
                shipsCost.value?.get(index),
                shipsIllegalityReason.value[index],
                selectionModel,
                slotActions,
            )
        }
    }
}
