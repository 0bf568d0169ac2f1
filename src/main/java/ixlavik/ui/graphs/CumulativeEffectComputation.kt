package ixlavik.ui.graphs

import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Module

/**
 * Computes a cumulative fitting effect at a given distance from the ship.
 */
interface CumulativeEffectComputation {
    /**
     * Returns the combined effect of all given modules and drones when applied at the given
     * distance.
     */
    fun atDistance(
        modules: List<Module>,
        drones: List<DroneGroup>,
        distance: Double,
    ): Double
}
