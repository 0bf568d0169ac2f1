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

/**
 * Each lambda is stored once in this object, so every composition gets the same instance and
 * Compose can skip rows whose lambda argument is unchanged.
 */
object ComposableSingletonsMarketGroupItemsList {
    val shipItemLambda: @Composable GridScope.GridRowScope.(ShipType) -> Unit =
        { ship -> ShipItemCells(ship) }
    val droneItemLambda: @Composable GridScope.GridRowScope.(DroneType) -> Unit =
        { drone -> DefaultItemCells(drone) }
    val implantItemLambda: @Composable GridScope.GridRowScope.(ImplantType) -> Unit =
        { implant -> AttributeEnhancingImplant(implant) }
    val moduleItemLambda: @Composable GridScope.GridRowScope.(ModuleType) -> Unit =
        { module -> ModuleItemRow(module) }
    /**
     * Takes ModuleType like moduleItemLambda but draws RigItemRow, so the caller picks between the
     * two by market group, not by type.
     */
    val rigItemLambda: @Composable GridScope.GridRowScope.(ModuleType) -> Unit =
        { module -> RigItemRow(module) }
    val capBoosterChargeItemLambda: @Composable GridScope.GridRowScope.(ChargeType) -> Unit =
        { charge -> CapBoosterChargeItemRow(charge) }
    val eveItemLambda: @Composable GridScope.GridRowScope.(EveItemType) -> Unit =
        { item -> DefaultItemCells(item) }
    val copyIconLambda: @Composable () -> Unit = { Icons.Copy() }
}
