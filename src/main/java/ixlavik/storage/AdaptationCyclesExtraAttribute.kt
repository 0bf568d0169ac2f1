/*
 * Holds an AdaptationCycles value so that it can later be applied to a Module inside a
 * fitting-engine modification scope. forModule records a module's current cycles and returns null
 * when the module has none, and MAX is one shared instance carrying the maximum setting.
 */
package ixlavik.storage

import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module

/**
 * An [ExtraAttribute] which changes the adaptation cycles of a [Module].
 */
internal class AdaptationCyclesExtraAttribute(val cycles: AdaptationCycles) : ExtraAttribute<Module> {

    override fun applyTo(scope: FittingEngine.ModificationScope, target: Module) {
        target.setAdaptationCycles(scope, cycles)
    }

    companion object {

        fun forModule(module: Module): AdaptationCyclesExtraAttribute? {
            return module.adaptationCycles?.let { AdaptationCyclesExtraAttribute(it) }
        }

        val MAX: AdaptationCyclesExtraAttribute = AdaptationCyclesExtraAttribute(AdaptationCycles.Maximum)
    }
}
