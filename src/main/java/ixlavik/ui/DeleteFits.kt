/*
 * Deletes the given fits through the shared application fit store.
 */
package ixlavik.ui

import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle

internal suspend fun deleteFits(fits: Collection<FitHandle>) {
    IxlavikContext.fits.delete(fits)
}
