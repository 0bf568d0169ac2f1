/*
 * Snapshot of a drone group's slot, type, size and active flag, used to re-add or remove that
 * group.
 */
package ixlavik.ui.fiteditor

import eve.data.types.DroneType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope

internal class DroneGroupInfo(
    private val slotIndex: Int,
    private val type: DroneType,
    private val size: Int,
    private val activeState: Boolean?,
) {
    fun addTo(scope: ModificationScope, fit: Fit) {
        val droneGroup = scope.addDroneGroup(fit, type, size, slotIndex)
        // A null activeState means no stored preference, so the group is made active exactly when
        // canMakeActive allows it.
        val isActive = activeState ?: droneGroup.canMakeActive()
        scope.setActive(droneGroup, isActive)
    }

    fun removeFrom(scope: ModificationScope, fit: Fit) {
        // The group is found by slot position, so whatever group now occupies slotIndex is the one
        // removed.
        val droneGroup = fit.drones.all[slotIndex]
        scope.removeDroneGroup(fit, droneGroup)
    }
}
