/*
 * Defines the sealed set of extra attributes that are applied to a target inside a fitting-engine
 * modification scope, plus a helper that collects the ones a module carries.
 */
package ixlavik.storage

import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module
import ixlavik.utils.addNotNull

public sealed interface ExtraAttribute<T> {
    public fun applyTo(scope: FittingEngine.ModificationScope, target: T)

    public companion object {
        // Asks each attribute type for the module's value and keeps only non-null results, spoolup
        // before adaptation.
        public fun forModule(module: Module): List<ExtraAttribute<Module>> {
            return buildList {
                addNotNull(SpoolupCyclesExtraAttribute.forModule(module))
                addNotNull(AdaptationCyclesExtraAttribute.forModule(module))
            }
        }
    }
}
