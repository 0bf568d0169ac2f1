/*
 * Loads fits from a Pyfa file against the shared game data and hands the import result back to the
 * caller.
 */
package ixlavik.ui

import io.github.vinceglb.filekit.PlatformFile
import ixlavik.IxlavikContext
import ixlavik.formats.FitsImportResult
import ixlavik.formats.loadFitsFromPyfa

suspend fun importPyfaFile(file: PlatformFile): FitsImportResult =
    loadFitsFromPyfa(IxlavikContext.eveData, file.file)
