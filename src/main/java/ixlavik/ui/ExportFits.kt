/*
 * Writes the chosen fits as XML to a file using the shared game data, then tells the user how many
 * were written and where.
 */
package ixlavik.ui

import compose.widgets.SnackbarHostState
import java.io.File
import kotlinx.io.buffered
import ixlavik.IxlavikContext
import ixlavik.formats.writeFitsToXml
import ixlavik.storage.StoredFit
import ixlavik.utils.sink

suspend fun exportFits(
    fitsToExport: Collection<StoredFit>,
    exportFile: File,
    snackbarHostState: SnackbarHostState
) {
    // Sorting by id gives the file a fixed order, whatever order the collection iterates in.
    val sortedFits = fitsToExport.sortedBy { it.id }
    // use closes the buffered sink even if writing throws, and in that case the exception
    // propagates and no snackbar appears.
    exportFile.sink()
        .buffered().use { sink ->
            writeFitsToXml(IxlavikContext.eveData, sortedFits, sink)
        }
    snackbarHostState.showSnackbar(
        "Exported ${fitsToExport.size} fit(s) to ${exportFile.absolutePath}"
    )
}
