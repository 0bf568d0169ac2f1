/*
 * Suspending action that passes the captured fit handle and name to IxlavikContext.fits.setName
 * when invoked.
 */
package ixlavik.ui.fiteditor

import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle

private class NameSetter(
    private val fitHandle: FitHandle,
    private val name: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        IxlavikContext.fits.setName(fitHandle, name)
    }
}
