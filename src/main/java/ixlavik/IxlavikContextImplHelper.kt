package ixlavik

import java.util.WeakHashMap
import ixlavik.fits.FitsContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.storage.FittingRepository
import ixlavik.ui.fiteditor.FitEditorFitSavedState

/**
 * Creates the fits context, and keeps the fit editor's saved state of each engine fit for as long
 * as the fit exists.
 */
class IxlavikContextImplHelper {
    /**
     * Weak keys drop an entry once its fit is no longer referenced elsewhere. The map is not
     * thread-safe, hence the synchronized access.
     */
    private val fitEditorSavedStateByFit = WeakHashMap<Fit, FitEditorFitSavedState>()

    fun createFitsContext(repo: FittingRepository, engine: FittingEngine): FitsContext = FitsContext(repo, engine)

    fun fitEditorSavedFitStateFor(fit: Fit): FitEditorFitSavedState = synchronized(fitEditorSavedStateByFit) {
        fitEditorSavedStateByFit.getOrPut(fit) { FitEditorFitSavedState() }
    }
}
