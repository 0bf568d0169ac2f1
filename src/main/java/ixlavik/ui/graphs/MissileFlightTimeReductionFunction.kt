/*
 * Wraps missileFlightTimeReduction as a singleton function object taking a module and a distance.
 */
package ixlavik.ui.graphs

import ixlavik.fitting.items.Module

internal object MissileFlightTimeReductionFunction : (Module, Double) -> Double{
    override fun invoke(module: Module, distance: Double): Double {
        return missileFlightTimeReduction(module, distance)
    }
}
