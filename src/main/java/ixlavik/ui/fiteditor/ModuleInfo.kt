/*
 * Captures a fitted module's type, slot, charge, state and cycle settings so it can be removed and
 * fitted back later. Undo and redo in ModuleReplacement rely on this round trip.
 */
package ixlavik.ui.fiteditor

import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Module

/**
 * The information needed to fit a module into a fit, or to remove it from one.
 */
internal class ModuleInfo(
    private val slotIndex: Int,
    private val moduleType: ModuleType,
    private val chargeType: ChargeType?,
    private val moduleState: Module.State?,
    private val spoolupCycles: SpoolupCycles?,
    private val adaptationCycles: AdaptationCycles?,
) {

    /**
     * Snapshots a live module's settings. The charge is stored by type, and its value is null when
     * no charge is loaded.
     */
    constructor(slotIndex: Int, module: Module) : this(
        slotIndex,
        module.type,
        module.loadedCharge?.type,
        module.state,
        module.spoolupCycles,
        module.adaptationCycles,
    )

    fun removeFrom(scope: FittingEngine.ModificationScope, fit: Fit) {
        scope.removeModule(fit, moduleType.slotType, slotIndex)
    }

    /**
     * The module is placed first, then its state and charge are set. Each value that is null
     * leaves the engine's result for that setting unchanged.
     */
    fun fitTo(scope: FittingEngine.ModificationScope, fit: Fit) {
        val module = scope.fitModule(fit, moduleType, slotIndex)
        moduleState?.let { scope.setState(module, it) }
        chargeType?.let { scope.setCharge(module, it) }
        // Cycle counts are restored only if the module still exposes the matching property.
        // Otherwise they are skipped rather than applied.
        if (module.spoolupCyclesProperty != null && spoolupCycles != null) {
            module.setSpoolupCycles(scope, spoolupCycles)
        }
        if (module.adaptationCyclesProperty != null && adaptationCycles != null) {
            module.setAdaptationCycles(scope, adaptationCycles)
        }
    }
}
