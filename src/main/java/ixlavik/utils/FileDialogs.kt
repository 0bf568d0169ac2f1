/*
 * Wraps FileKit's open and save dialogs in two styles: composables that remember a launcher, fire
 * it once on entering composition and pass the chosen file to a callback, and suspend functions
 * that await the dialog and return the file. Each write variant taking a filename string turns it
 * into a PlatformFile and delegates to the overload taking a suggested file, which splits that
 * file into base name, extension and parent directory. Every dialog gets its settings from
 * fileDialogSettings built from the same title. The suspend variants run their action only on a
 * non-null selection and return the selection either way.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.extension
import io.github.vinceglb.filekit.nameWithoutExtension
import io.github.vinceglb.filekit.parent
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.dialogs.openFileSaver
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher
import io.github.vinceglb.filekit.dialogs.compose.rememberFileSaverLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun FileReadPickerDialog(
    title: String,
    directory: PlatformFile? = null,
    extensions: Set<String>? = null,
    onCompletedSelecting: (PlatformFile?) -> Unit
) {
    val fileLauncher = rememberFilePickerLauncher(
        type = FileKitType.File(extensions),
        title = title,
        directory = directory,
        dialogSettings = fileDialogSettings(title),
        onResult = onCompletedSelecting
    )
    // Keyed on the launcher, so the picker opens once per remembered launcher instance rather than
    // on every recomposition.
    LaunchedEffect(fileLauncher) {
        fileLauncher.launch()
    }
}

suspend fun showFileReadPicker(
    title: String,
    directory: PlatformFile? = null,
    extensions: Set<String>? = null,
    action: suspend (PlatformFile?) -> Unit = {}
): PlatformFile? {
    // The AWT picker shows its modal dialog synchronously; off the UI dispatcher, the dialog's nested
    // event loop doesn't flush that dispatcher while it is mid-task.
    val selectedFile = withContext(Dispatchers.IO) { FileKit.openFilePicker(
        type = FileKitType.File(extensions),
        mode = FileKitMode.Single,
        title = title,
        directory = directory,
        dialogSettings = fileDialogSettings(title)
    ) }
    // Using let means the action never receives null here, despite its nullable parameter type.
    selectedFile?.let { action(it) }
    return selectedFile
}

@Composable
fun FileWritePickerDialog(
    title: String,
    suggestedFilename: String? = null,
    extensions: Set<String>? = null,
    onCompletedSelecting: (PlatformFile?) -> Unit
) {
    // A null filename stays null instead of becoming a PlatformFile, so the dialog opens with an
    // empty name and falls back to the first allowed extension.
    FileWritePickerDialog(title, suggestedFilename?.let { PlatformFile(it) }, extensions, onCompletedSelecting)
}

/**
 * Forwards to the PlatformFile overload without the action, then runs the action through also,
 * which skips it when the selection is null.
 */
suspend fun showFileWritePicker(
    title: String,
    suggestedFilename: String? = null,
    extensions: Set<String>? = null,
    action: suspend (PlatformFile?) -> Unit = {}
): PlatformFile? = showFileWritePicker(title, suggestedFilename?.let { PlatformFile(it) }, extensions)?.also { action(it) }

@Composable
fun FileWritePickerDialog(
    title: String,
    suggestedFile: PlatformFile?,
    extensions: Set<String>? = null,
    onCompletedSelecting: (PlatformFile?) -> Unit
) {
    // Only dialog settings are fixed when the launcher is remembered; name, extension and
    // directory are supplied at launch.
    val fileLauncher = rememberFileSaverLauncher(
        dialogSettings = fileDialogSettings(title),
        onResult = onCompletedSelecting
    )
    LaunchedEffect(fileLauncher) {
        // Prefer the suggested file's own extension; otherwise fall back to the first allowed one
        fileLauncher.launch(
            suggestedFile?.nameWithoutExtension ?: "",
            suggestedFile?.extension?.takeIf { it.isNotBlank() } ?: extensions?.firstOrNull(),
            suggestedFile?.parent()
        )
    }
}

suspend fun showFileWritePicker(
    title: String,
    suggestedFile: PlatformFile?,
    extensions: Set<String>? = null,
    action: suspend (PlatformFile?) -> Unit = {}
): PlatformFile? {
    // Uses the same name, extension and directory derivation as the composable launcher, so both
    // write paths suggest identical defaults.
    val selectedFile = FileKit.openFileSaver(
        suggestedName = suggestedFile?.nameWithoutExtension ?: "",
        extension = suggestedFile?.extension?.takeIf { it.isNotBlank() } ?: extensions?.firstOrNull(),
        directory = suggestedFile?.parent(),
        dialogSettings = fileDialogSettings(title),
    )
    selectedFile?.let { action(it) }
    return selectedFile
}
