/*
 * Suspending action that passes the fit and the captured flagship flag to
 * IxlavikContext.fits.setFlagship.
 */
package ixlavik.ui.fiteditor

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit

class FlagshipSetter(
    private val fit: Fit,
    private val flagship: Boolean
) : suspend () -> Unit {
    override suspend fun invoke() {
        IxlavikContext.fits.setFlagship(fit, flagship)
    }
}
