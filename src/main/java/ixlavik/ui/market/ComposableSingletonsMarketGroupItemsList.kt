/*
 * Holds one lambda per market item kind, each drawing a grid row's cells by passing the item to a
 * matching row composable, plus a copy-icon lambda. Because they are vals of an object, each
 * lambda is built once and the same instance is handed out on every use.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import eve.data.EveItemType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType

import ixlavik.ui.Icons

object ComposableSingletonsMarketGroupItemsList {
    val shipItemCells: @Composable GridScope.GridRowScope.(ShipType) -> Unit =
        { ship -> ShipItemCells(ship) }
    /**
     * Drones go through the same DefaultItemCells as eveItemCells, so they get the same cells as a
     * generic item.
     */
    val droneItemCells: @Composable GridScope.GridRowScope.(DroneType) -> Unit =
        { drone -> DefaultItemCells(drone) }
    val implantItemCells: @Composable GridScope.GridRowScope.(ImplantType) -> Unit =
        { implant -> AttributeEnhancingImplant(implant) }
    val moduleItemCells: @Composable GridScope.GridRowScope.(ModuleType) -> Unit =
        { module -> ModuleItemRow(module) }
    /**
     * Takes ModuleType like moduleItemCells but draws RigItemRow, so the caller picks between the
     * two by market group, not by type.
     */
    val rigItemCells: @Composable GridScope.GridRowScope.(ModuleType) -> Unit =
        { module -> RigItemRow(module) }
    val capBoosterChargeItemCells: @Composable GridScope.GridRowScope.(ChargeType) -> Unit =
        { charge -> CapBoosterChargeItemRow(charge) }
    val eveItemCells: @Composable GridScope.GridRowScope.(EveItemType) -> Unit =
        { item -> DefaultItemCells(item) }
    /**
     * Unlike the others, this needs no GridRowScope receiver, so it can be used outside a grid
     * row.
     */
    val copyIcon: @Composable () -> Unit = { Icons.Copy() }
}
