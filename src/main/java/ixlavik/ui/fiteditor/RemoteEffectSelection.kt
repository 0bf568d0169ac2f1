/*
 * Closed set of remote effect choices: a fit by handle, a module type, or drones with a count.
 */
package ixlavik.ui.fiteditor

import eve.data.types.DroneType
import eve.data.types.ModuleType
import ixlavik.fits.FitHandle

sealed interface RemoteEffectSelection {
    class Fit(val fitHandle: FitHandle) : RemoteEffectSelection
    class Module(val moduleType: ModuleType) : RemoteEffectSelection
    class Drone(val droneType: DroneType, val amount: Int) : RemoteEffectSelection
}
