/*
 * Extra attribute that carries a module's spoolup cycles; applyTo sets them on the target within
 * the given modification scope.
 */
package ixlavik.storage

import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Module

/**
 * Extra attribute that sets the spoolup cycles of a module.
 */
class SpoolupCyclesExtraAttribute(val cycles: SpoolupCycles): ExtraAttribute<Module> {
	override fun applyTo(scope: FittingEngine.ModificationScope, target: Module) {
		target.setSpoolupCycles(scope, cycles)
	}
	
	companion object {
        val MAX = SpoolupCyclesExtraAttribute(SpoolupCycles.Maximum)
		/**
		 * Returns null when the module has no spoolup cycles set, so there is nothing to store for
		 * it.
		 */
		fun forModule(module: Module): SpoolupCyclesExtraAttribute? {
			val spoolupCycles = module.spoolupCycles
			if (spoolupCycles != null) {
				return SpoolupCyclesExtraAttribute(spoolupCycles)
			} else {
				return null
			}
		}
	}
}
