/*
 * Writes a composition as XML to a chosen file, then shows a snackbar with the composition name
 * and the file's absolute path.
 */
package ixlavik.ui.tournaments

import compose.widgets.SnackbarHostState
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.sink
import kotlinx.io.buffered
import ixlavik.IxlavikContext
import ixlavik.fits.FitsContext
import ixlavik.formats.writeCompositionToXml
import ixlavik.tournaments.Composition

suspend fun writeCompositionFile(
    file: PlatformFile,
    snackbarHostState: SnackbarHostState,
    composition: Composition,
    fitsContext: FitsContext,
) {
    // `use` closes the buffered sink after writing, flushing it; if writing throws, the sink still
    // closes and no snackbar appears.
    file.sink().buffered().use { sink -> writeCompositionToXml(IxlavikContext.eveData, composition, fitsContext, sink) }
    snackbarHostState.showSnackbar("Exported ${composition.name} to ${file.absolutePath()}")
}
