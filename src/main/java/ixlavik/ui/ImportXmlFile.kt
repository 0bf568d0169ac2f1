/*
 * Parses fits from an XML file against the shared game data and returns the import result to the
 * caller.
 */
package ixlavik.ui

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.source
import kotlinx.io.buffered
import ixlavik.IxlavikContext
import ixlavik.formats.FitsImportResult
import ixlavik.formats.loadFitsFromXml

suspend fun importXmlFile(file: PlatformFile): FitsImportResult =
    file.source().buffered().use { source ->
        loadFitsFromXml(IxlavikContext.eveData, source)
    }
