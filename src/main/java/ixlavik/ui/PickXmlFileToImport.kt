/*
 * Shows a file picker limited to the xml extension and stores the picked file in the given state
 * for the caller to read.
 */
package ixlavik.ui

import androidx.compose.runtime.MutableState
import io.github.vinceglb.filekit.PlatformFile
import ixlavik.utils.showFileReadPicker

internal suspend fun pickXmlFileToImport(xmlFileToImportFitsFrom: MutableState<PlatformFile?>) {
    showFileReadPicker(
        "Select XML fittings file",
        extensions = setOf("xml"),
    ) { file ->
        xmlFileToImportFitsFrom.value = file
    }
}
