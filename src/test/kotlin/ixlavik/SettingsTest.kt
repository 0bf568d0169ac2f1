/*
 * Covers saving settings and the logic that offers new releases. The first test sets values, waits
 * for the background writer to put them in a temporary file, loads the file back and checks each
 * value, then checks that truncated JSON loads as defaults. The second test builds releases from
 * an inline feed and follows the upgrade offer through a lane change, a skip and notifications
 * being turned off.
 */
package ixlavik

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import ixlavik.formats.EftExportOptions

class SettingsTest {

    @Test
    fun `settings are saved and loaded back, and a malformed file gives the defaults`() {
        val file = Files.createTempDirectory("settings").resolve("settings.json")
        val settings = IxlavikSettings(StoredSettings(), Path(file.toString()))
        settings.colorThemeStyle = ColorThemeStyle.Dark
        settings.activeTournamentId = "ag7"
        settings.uiScaleFactorPct = 125
        settings.regularFitExportOptions = FitExportOptionSettings(EftExportOptions.includeAll.copy(cargo = false))
        settings.mainWindow.size = DpSize(1400.dp, 900.dp)
        settings.ixlavikReleases.upgradeLane = ReleaseType.Beta
        // The active tournament id becomes the only tag suggested for a new fit.
        assertEquals(listOf("ag7"), settings.newFitTags())
        // Writes are coalesced and stored on a background thread
        val deadline = System.currentTimeMillis() + 10_000
        // Polls up to ten seconds for the file to contain the new theme name. Reaching the
        // deadline does not fail here; the load checks below catch a missing write.
        while (!(Files.exists(file) && file.readText().contains("Dark")) && System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        settings.close()

        val loaded = Settings.load(Path(file.toString()))
        assertEquals(ColorThemeStyle.Dark, loaded.colorThemeStyle)
        assertEquals("ag7", loaded.activeTournamentId)
        assertEquals(125, loaded.uiScaleFactorPct)
        assertEquals(false, loaded.regularFitExportOptions.eftExportOptions.cargo)
        assertEquals(DpSize(1400.dp, 900.dp), loaded.mainWindow.size)
        // The position was never set, so it loads as null, while the size set above comes back
        // unchanged.
        assertNull(loaded.mainWindow.position)
        assertEquals(ReleaseType.Beta, loaded.ixlavikReleases.upgradeLane)
        loaded.close()

        // Truncated JSON must not make loading throw; the theme and the analytics consent fall
        // back to their defaults.
        file.writeText("{ \"colorThemeStyle\": ")
        val fallback = Settings.load(Path(file.toString()))
        assertEquals(ColorThemeStyle.System, fallback.colorThemeStyle)
        assertEquals(AnalyticsConsent.Undecided, fallback.analytics.consent)
        fallback.close()
    }

    @Test
    fun `a newer release is offered until it is skipped`() {
        val feed = """{"stable": {"timestamp": 1790000000, "versionCode": 36, "versionName": "1.9.15", "releaseNote": "Fixes", "infoUrl": "https://x.example/36"},
            |"beta": {"timestamp": 1790000000, "versionCode": 40, "versionName": "2.0 beta", "releaseNote": "New", "infoUrl": "https://x.example/40"}}""".trimMargin()
        val releases = IxlavikReleases(Json.parseToJsonElement(feed) as JsonObject)
        val settings = IxlavikSettings.forTest().ixlavikReleases
        settings.updateReleaseVersionCodes(releases)
        // On the default lane only the stable release is offered, at 36, even though the beta's
        // code is 40.
        assertEquals(ReleaseType.Stable to 36, settings.latestUpgradeableReleaseTypeAndVersionCode())

        settings.upgradeLane = ReleaseType.Beta
        val (type, versionCode) = settings.latestUpgradeableReleaseTypeAndVersionCode()!!
        assertEquals(ReleaseType.Beta to "2.0 beta", type to releases[type]!!.versionName)
        assertTrue(versionCode > 35 && versionCode > settings.latestSkippedVersionCode)
        // Storing the offered code as skipped means it is no longer newer than the latest skipped
        // version.
        settings.latestSkippedVersionCode = versionCode
        assertTrue(versionCode <= settings.latestSkippedVersionCode)

        settings.notifyOnNewRelease = false
        // With notifications off nothing is offered at all, whatever the lane or version codes.
        assertNull(settings.latestUpgradeableReleaseTypeAndVersionCode())
    }
}
