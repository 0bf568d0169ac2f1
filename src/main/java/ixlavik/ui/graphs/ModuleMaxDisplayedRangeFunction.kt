/*
 * Wraps defaultModuleMaxDisplayedRange as a singleton function object over a module.
 */
package ixlavik.ui.graphs

import ixlavik.fitting.items.Module

internal object ModuleMaxDisplayedRangeFunction : (Module) -> Double {
    override fun invoke(module: Module): Double {
        return module.defaultModuleMaxDisplayedRange()
    }
}
