package ixlavik.ui.fiteditor

import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

/**
 * Loading charges into the fit's modules that can hold one but have none, as one edit; [chargeFor]
 * picks the charge for a module type (the editor passes [preloadedCharge]). [revert] unloads them.
 */
class ChargesLoading(private val fit: Fit, chargeFor: (ModuleType) -> ChargeType?) {

    /**
     * Charges are keyed by slot, not by module, so perform and revert look the module up again
     * each time they run.
     */
    private val charges: Map<ModuleSlot, ChargeType> = buildMap {
        for (slotType in ModuleSlotType.entries) {
            fit.modules.slotsInRack(slotType).forEachIndexed { index, module ->
                if ((module == null) || !module.canLoadCharges || (module.loadedCharge != null))
                    // Modules that already hold a charge are skipped, so revert never unloads a
                    // charge that was there before this edit.
                    return@forEachIndexed
                chargeFor(module.type)?.let { put(ModuleSlot(slotType, index), it) }
            }
        }
    }

    /** Whether there is no charge to load. */
    val isEmpty: Boolean
        get() = charges.isEmpty()

    fun perform(scope: FittingEngine.ModificationScope) = with(scope) {
        for ((slot, charge) in charges)
            // A slot that is empty by now is left alone, in both perform and revert.
            fit.modules.inSlot(slot)?.setCharge(charge)
    }

    fun revert(scope: FittingEngine.ModificationScope) = with(scope) {
        for (slot in charges.keys)
            fit.modules.inSlot(slot)?.removeCharge()
    }
}
