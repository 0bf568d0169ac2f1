package ixlavik.utils

import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitMacOSSettings

/** The settings to use in a file dialog. */
actual fun fileDialogSettings(title: String): FileKitDialogSettings =
    FileKitDialogSettings(
        title = title,
        macOSSettings = FileKitMacOSSettings(
            canCreateDirectories = true
        )
    )
