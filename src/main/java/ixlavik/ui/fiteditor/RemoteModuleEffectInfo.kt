/*
 * Describes one remote module effect: module type, optional charge, state and index.
 */
package ixlavik.ui.fiteditor

import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.fitting.items.Module

internal class RemoteModuleEffectInfo(
    val moduleType: ModuleType,
    val chargeType: ChargeType?,
    val state: Module.State,
    val index: Int,
)
