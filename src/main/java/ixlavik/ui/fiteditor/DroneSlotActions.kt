package ixlavik.ui.fiteditor

import eve.data.types.DroneType

/**
 * A group of actions that apply to a drone slot. This includes adding a type of drones to it,
 * clearing it, and (de)activating it if applicable.
 */
class DroneSlotActions(
    /** Fits a drone group of the [DroneType] into the slot. */
    private val fit: (DroneType, amount: Int, preserveActiveState: Boolean, triggerCarouselAnimation: Boolean) -> Unit,
    /** Returns the action that replaces the drone group in the slot with one of the given [DroneType]. */
    val replaceDroneAction: (DroneType) -> FitEditingAction,
    /** Removes any drones from the slot. */
    val clear: () -> Unit,
    /** Activates or deactivates the drone group already in the slot. */
    val setActive: (Boolean) -> Unit,
    /** Toggles the active state of the drone group already in the slot. */
    val toggleActive: () -> Unit,
    /** Checks if the amount of drones in the slot can be increased by a certain amount. */
    val canAddAmount: (Int) -> Boolean,
    /** Increases the amount of drones already in the slot by a certain amount. */
    val addAmount: (Int) -> Unit,
) {
    /**
     * preserveActiveState keeps the slot's current active state instead of deciding it anew;
     * triggerCarouselAnimation defaults to false so ordinary fits animate nothing.
     */
    fun fitDroneGroup(
        droneType: DroneType,
        amount: Int,
        preserveActiveState: Boolean,
        triggerCarouselAnimation: Boolean = false,
    ) = fit(droneType, amount, preserveActiveState, triggerCarouselAnimation)
}
