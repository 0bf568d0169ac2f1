package ixlavik.ui.fiteditor

import eve.data.ModuleSlotType
import eve.data.types.DroneType
import eve.data.types.ModuleType
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.ui.widgets.StandardDialogs

/**
 * Thrown when a module effect can't be added, because its auxiliary fit has no free slot of
 * [slotType].
 */
class NoRoomForModuleEffectException(val slotType: ModuleSlotType) :
    Exception("No room for another ${slotType.slotName.lowercase()} slot module effect")

/**
 * Snapshot of a remote drone effect: enough to recreate it at [index].
 */
class RemoteDroneEffectInfo(
    val index: Int,
    val droneType: DroneType,
    val size: Int,
    val isActive: Boolean,
)

/**
 * The edit that adds an effect of a module of [moduleType] on [fit], after its other module effects.
 */
fun addModuleEffectAction(fit: Fit, moduleType: ModuleType): FitEditingAction = ModuleEffectReplacement(
    fit = fit,
    removed = null,
    added = RemoteModuleEffectInfo(moduleType, null, Module.State.ACTIVE, fit.remoteEffects.allModule.size),
)

/**
 * The edit that adds an effect of [amount] drones of [droneType] on [fit], after its other drone
 * effects.
 */
fun addDroneEffectAction(fit: Fit, droneType: DroneType, amount: Int): FitEditingAction = DroneEffectReplacement(
    fit = fit,
    removed = null,
    added = RemoteDroneEffectInfo(fit.remoteEffects.allDrone.size, droneType, amount, isActive = true),
)

/**
 * Tells the user that no more module effects of slotType can be added.
 */
fun StandardDialogs.showAuxModuleLimitReachedMessage(slotType: ModuleSlotType) {
    showErrorDialog("All the ${slotType.slotName.lowercase()} slots for module effects are taken")
}
