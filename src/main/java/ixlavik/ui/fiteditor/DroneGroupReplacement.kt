package ixlavik.ui.fiteditor

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope

/**
 * Replaces a drone group in the given [fit] with another one (or nothing).
 * [removed] describes the drone group that the action removes, if any, and [added] describes the drone
 * group that the action adds, if any.
 */
internal class DroneGroupReplacement(
    private val fit: Fit,
    private val removed: DroneGroupInfo?,
    private val added: DroneGroupInfo?,
) : FitEditingAction() {
    /**
     * Removing before adding lets both infos share the same slot index when replacing in place.
     */
    override fun ModificationScope.performEdit() {
        removed?.removeFrom(this, fit)
        added?.addTo(this, fit)
    }

    /**
     * Reverse order of performEdit; either side may be null, turning the action into a pure add or
     * remove.
     */
    override fun ModificationScope.revertEdit() {
        added?.removeFrom(this, fit)
        removed?.addTo(this, fit)
    }
}
