// Stand-in for the UI helper library's menu and clipboard helpers (`compose.utils`: close,
// setText), which no registry serves. Built on Compose Material's DropdownMenuState and Compose's
// Clipboard.
package compose.utils

import androidx.compose.material.DropdownMenuState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.runBlocking

/** Closes the menu. */
fun DropdownMenuState.close() {
    status = DropdownMenuState.Status.Closed
}

/** Puts [text] on the clipboard as plain text; it is there when this returns. */
@OptIn(ExperimentalComposeUiApi::class)
fun Clipboard.setText(text: String) {
    runBlocking { setClipEntry(ClipEntry(StringSelection(text))) }
}
