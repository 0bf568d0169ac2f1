/*
 * Adds already-parsed fits and their import result to the shared fit store, then shows a snackbar
 * with the number of fits.
 */
package ixlavik.ui

import compose.widgets.SnackbarHostState
import ixlavik.IxlavikContext
import ixlavik.formats.FitsImportResult
import ixlavik.storage.StoredFit

internal suspend fun importFitsAndShowSnackbar(
    importResult: FitsImportResult,
    fits: Collection<StoredFit>,
    snackbarHostState: SnackbarHostState,
) {
    IxlavikContext.fits.addImportedFits(importResult, fits)

    snackbarHostState.showSnackbar("Imported ${fits.size} fit(s)")
}
