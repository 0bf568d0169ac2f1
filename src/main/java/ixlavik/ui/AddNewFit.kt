/*
 * Creates a new fit for a ship type with the given name and tags, then opens it, preferring the
 * current window.
 */
package ixlavik.ui

import eve.data.types.ShipType
import ixlavik.IxlavikContext

suspend fun addNewFit(
    shipType: ShipType,
    fitName: String,
    tags: List<String>,
    fitOpener: FitOpener
) {
    val newFit = IxlavikContext.fits.addNew(shipType, fitName, tags)
    fitOpener.openFitPreferCurrentWindow(newFit)
}
