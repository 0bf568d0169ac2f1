/*
 * Stores the fits picked from an import result in the shared fit collection, then shows a snackbar
 * with how many were added.
 */
package ixlavik.ui

import compose.widgets.SnackbarHostState
import ixlavik.IxlavikContext
import ixlavik.formats.FitsImportResult
import ixlavik.storage.StoredFit

suspend fun addImportedFits(
    importResult: FitsImportResult,
    fits: Collection<StoredFit>,
    snackbarHostState: SnackbarHostState
) {
    IxlavikContext.fits.addImportedFits(importResult, fits)
    // The count is the size of the fits passed in, which need not match everything in the import
    // result.
    snackbarHostState.showSnackbar("Imported ${fits.size} fit(s)")
}
