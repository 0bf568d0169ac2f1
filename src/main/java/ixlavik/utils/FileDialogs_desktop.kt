package ixlavik.utils

import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitMacOSSettings

/** The settings to use in a file dialog; the title is passed to the dialog itself. */
fun fileDialogSettings(@Suppress("UNUSED_PARAMETER") title: String): FileKitDialogSettings =
    FileKitDialogSettings(
        macOS = FileKitMacOSSettings(
            canCreateDirectories = true
        )
    )
