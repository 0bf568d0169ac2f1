/*
 * Computes per-user locations from the home directory: an application data folder whose path
 * depends on the host OS, and a logs folder inside it. Both paths are fixed when the object is
 * first used. createUserDirs creates them and should run before anything writes there.
 */
package ixlavik

import compose.utils.OperatingSystem
import compose.utils.getHostOs
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.io.files.Path
import ixlavik.utils.exists
import ixlavik.utils.toFile

@Suppress("SpellCheckingInspection", "MemberVisibilityCanBePrivate")
object IxlavikPaths {
    val USER_HOME_DIR: File = File(System.getProperty("user.home"))  // Don't create this, it already exists
    val USER_DESKTOP_DIR: File = File(System.getProperty("user.home"), "Desktop")  // Don't create this, it already exists

    val USER_FILES_DIR = run {
        val appName = "Ixlavik"
        val appNameLowercase = appName.lowercase(Locale.ROOT)
        Path(
            USER_HOME_DIR.path,
            when (getHostOs()) {
                OperatingSystem.MacOS -> "Library/Application Support/$appName"
                // Uses AppData when it exists under the home directory, and otherwise the
                // Application Data\Local Settings layout; both repeat the app name twice.
                OperatingSystem.Windows -> if (Path(USER_HOME_DIR.path, "AppData").exists()) "AppData\\$appName\\$appName"
                else "Application Data\\Local Settings\\$appName\\$appName"

                OperatingSystem.Linux -> ".local/share/$appNameLowercase"
                else -> ".$appNameLowercase"
            }
        )
    }

    val LOGS_DIR = File(USER_FILES_DIR.toString(), "logs")

    private fun createDirIfMissing(dir: File) {
        // Throws if a non-directory already sits at that path, because mkdirs then fails.
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Unable to create directory $dir")
    }

    fun createUserDirs() {
        createDirIfMissing(USER_FILES_DIR.toFile())
        createDirIfMissing(LOGS_DIR)
    }
}
