package ixlavik.fits

import eve.data.types.ShipType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

/**
 * A scratch fit of [shipType] for what-if computations, which no stored fit backs; [dispose]
 * removes it. Fits created through [modify] are the caller's to remove.
 */
class TempFittingScope(private val fittingEngine: FittingEngine, val shipType: ShipType) {
    /**
     * The fit is created as soon as the scope is constructed.
     */
    val fit: Fit = fittingEngine.modify { newFit(shipType) }

    fun <T> modify(block: FittingEngine.ModificationScope.() -> T): T = fittingEngine.modify(block = block)

    fun dispose() {
        // Removes only this scope's own fit, and should be called once.
        fittingEngine.modify { remove(fit) }
    }
}
