/*
 * Renames a stored fit through the shared fit collection.
 */
package ixlavik.ui

import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle

suspend fun setFitName(fitHandle: FitHandle, name: String) {
    IxlavikContext.fits.setName(fitHandle, name)
}
