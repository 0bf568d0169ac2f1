package ixlavik.ui

import androidx.compose.runtime.MutableState
import io.github.vinceglb.filekit.PlatformFile
import kotlinx.coroutines.CoroutineScope
import ixlavik.utils.showFileWritePicker

/**
 * Suspend lambda that shows a save picker for an XML file and stores the chosen file into the
 * shared export state.
 */
class ExportFitsPickerAction(private val exportFile: MutableState<PlatformFile?>)
    : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The current export file is offered as the picker's starting point
        showFileWritePicker("Specify XML file…", exportFile.value, setOf("xml")) { file ->
            exportFile.value = file
        }
    }
}
