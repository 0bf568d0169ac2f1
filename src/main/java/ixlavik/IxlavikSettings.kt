/*
 * Wraps the serializable stored settings in properties for the UI, each delegated through the base
 * class to a property reference of the matching stored object. Inner classes group the settings of
 * each window, dialog and feature over their stored sub-object, and each is created once as a
 * property of the settings object. The secondary fit windows are kept in two lists, the stored
 * objects and their wrappers, which are changed together under the base class's access lock and
 * then followed by triggerWrite. The release settings pick which new release, if any, to notify
 * about from the version codes last recorded for each release type.
 */
package ixlavik

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.WindowPosition
import java.io.File
import kotlin.concurrent.withLock
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json
import ixlavik.tournaments.tournamentDescriptorById

/**
 * The application's settings, as Compose state backed by the [StoredSettings] written to the
 * settings file.
 */
class IxlavikSettings(storedSettings: StoredSettings, file: Path?) : Settings(storedSettings, file) {

    /**
     * The saved position and size of a window.
     */
    open inner class WindowSettings(storedWindowSettings: StoredWindowSettings) {
        /**
         * Private, so position and size each rewrite only their own half of it and keep the other
         * half; setting a position when nothing was saved yet gives StoredWindowBounds(x, y, null,
         * null).
         */
        private var bounds: StoredWindowBounds? by storedSetting(storedWindowSettings::bounds)

        /**
         * A position is known only when both x and y were saved, otherwise it is null.
         */
        var position: WindowPosition?
            get() = bounds?.let { if (it.x != null && it.y != null) WindowPosition(it.x.dp, it.y.dp) else null }
            set(value) {
                // Only an absolute position is stored: setting WindowPosition(100.dp, 50.dp)
                // stores x = 100f and y = 50f, while any other position, or null, clears x and y
                // so that the getter then returns null.
                val absolute = value as? WindowPosition.Absolute
                bounds = (bounds ?: StoredWindowBounds()).copy(x = absolute?.x?.value, y = absolute?.y?.value)
            }

        /**
         * Likewise, a size is known only when both width and height were saved.
         */
        var size: DpSize?
            get() = bounds?.let { if (it.width != null && it.height != null) DpSize(it.width.dp, it.height.dp) else null }
            set(value) {
                // A null or unspecified size clears width and height and leaves the saved position
                // as it is.
                val specified = value?.takeIf { it.isSpecified }
                bounds = (bounds ?: StoredWindowBounds()).copy(width = specified?.width?.value, height = specified?.height?.value)
            }
    }

    /**
     * A fit window; [fitId] is the fit it shows.
     */
    inner class FitWindowSettings(internal val storedFitWindowSettings: StoredFitWindowSettings) : WindowSettings(storedFitWindowSettings) {
        var fitId: Int? by storedSetting(storedFitWindowSettings::fitId)
    }

    /**
     * A window that is reopened on start if it was open when the app was closed.
     */
    inner class WindowSettingsWithOpenState(storedWindowSettings: StoredWindowSettingsWithOpenState) : WindowSettings(storedWindowSettings) {
        var open: Boolean by mutableStateOfStoredSetting(storedWindowSettings::open)
    }

    inner class TournamentWindowSettings(storedWindowSettings: StoredTournamentWindowSettings) : WindowSettings(storedWindowSettings) {
        var tournamentId: String? by mutableStateOfStoredSetting(storedWindowSettings::tournamentId)
    }

    /**
     * Each option is a MutableState, so a dialog can bind to the state object itself; each is tied
     * to the field of the same name in the stored object.
     */
    inner class PackForBattleDialogSettings(stored: StoredPackForBattleDialogSettings) {
        val battleDuration: MutableState<Int> = mutableStateOfStoredSetting(stored::battleDuration)
        val selectTech1Ammo: MutableState<Boolean> = mutableStateOfStoredSetting(stored::selectTech1Ammo)
        val selectFactionAmmo: MutableState<Boolean> = mutableStateOfStoredSetting(stored::selectFactionAmmo)
        val selectPirateAmmo: MutableState<Boolean> = mutableStateOfStoredSetting(stored::selectPirateAmmo)
        val selectTech2Ammo: MutableState<Boolean> = mutableStateOfStoredSetting(stored::selectTech2Ammo)
        val selectScripts: MutableState<Boolean> = mutableStateOfStoredSetting(stored::selectScripts)
        val selectCommandBurstCharges: MutableState<Boolean> = mutableStateOfStoredSetting(stored::selectCommandBurstCharges)
        val selectCapBoosters: MutableState<Boolean> = mutableStateOfStoredSetting(stored::selectCapBoosters)
        val selectInterdictionProbes: MutableState<Boolean> = mutableStateOfStoredSetting(stored::selectInterdictionProbes)
        val selectBoosters: MutableState<Boolean> = mutableStateOfStoredSetting(stored::selectBoosters)
        val selectImplants: MutableState<Boolean> = mutableStateOfStoredSetting(stored::selectImplants)
    }

    inner class FitOptimizerSettings(stored: StoredFitOptimizerSettings) {
        val goalName: MutableState<String?> = mutableStateOfStoredSetting(stored::goalName)
        val priceLimit: MutableState<Double?> = mutableStateOfStoredSetting(stored::priceLimit)
        val includeActiveModules: MutableState<Boolean> = mutableStateOfStoredSetting(stored::includeActiveModules)
        val includeReactiveArmorHardener: MutableState<Boolean> = mutableStateOfStoredSetting(stored::includeReactiveArmorHardener)
    }

    inner class GraphsSettings(stored: StoredGraphSettings) {
        /**
         * The two graph settings come from separate stored sub-objects, webGraph and
         * lockTimeGraph, so this grouping does not follow the stored layout.
         */
        val includeWebDrones: MutableState<Boolean> = mutableStateOfStoredSetting(stored.webGraph::includeDrones)
        val virtualFitScanResolution: MutableState<Double> = mutableStateOfStoredSetting(stored.lockTimeGraph::virtualFitScanResolution)
    }

    inner class PricesSettings(stored: StoredEveItemPricesSettings) {
        var showInFitEditor: Boolean by mutableStateOfStoredSetting(stored::showInFitEditor)
        var showInFitEditorSuggestedItems: Boolean by mutableStateOfStoredSetting(stored::showInFitEditorSuggestedItems)
    }

    inner class ReleasesSettings(stored: StoredIxlavikReleasesSettings) {
        var notifyOnNewRelease: Boolean by mutableStateOfStoredSetting(stored::notifyOnNewRelease)
        var upgradeLane: ReleaseType by mutableStateOfStoredSetting(stored::upgradeLane)
        var latestSkippedVersionCode: Int by mutableStateOfStoredSetting(stored::latestSkippedVersionCode)
        /**
         * Maps each release type to the version code last seen for it; a type missing from the map
         * has no known release.
         */
        private var latestReleaseVersionCode: Map<ReleaseType, Int> by mutableStateOfStoredSetting(stored::latestReleaseVersionCode)

        fun resetLatestSkippedVersionCode() {
            // Zero is also the value the stored setting starts with.
            latestSkippedVersionCode = 0
        }

        /**
         * Of the release types the user follows (the upgrade lane and the more stable ones), the
         * one whose last seen release has the highest version code; the more stable one on a tie.
         */
        fun latestUpgradeableReleaseType(): ReleaseType? =
            ReleaseType.entries
                .filter { it <= upgradeLane && it in latestReleaseVersionCode }
                .maxByOrNull { latestReleaseVersionCode.getValue(it) }

        /**
         * [latestUpgradeableReleaseType] and its version code, or null if the user is not to be
         * notified of new releases.
         */
        fun latestUpgradeableReleaseTypeAndVersionCode(): Pair<ReleaseType, Int>? {
            // The notify setting is checked first, so when it is off nothing else is read.
            if (!notifyOnNewRelease) return null
            // Also null when none of the followed release types has a recorded version code.
            val releaseType = latestUpgradeableReleaseType() ?: return null
            // getValue cannot fail here, since latestUpgradeableReleaseType only returns types
            // present in the map.
            return releaseType to latestReleaseVersionCode.getValue(releaseType)
        }

        /**
         * Replaces the whole map rather than merging into it: if releases has only a Stable entry
         * with version code 12, the map becomes {Stable: 12} and any other type recorded before is
         * dropped.
         */
        fun updateReleaseVersionCodes(releases: IxlavikReleases) {
            latestReleaseVersionCode = ReleaseType.entries.mapNotNull { type ->
                releases[type]?.let { type to it.versionCode }
            }.toMap()
        }
    }

    /**
     * The main window uses the fit window settings, so its fitId is the fit shown there.
     */
    val mainWindow = FitWindowSettings(storedSettings.mainWindow)
    val marketTreeWindow = WindowSettingsWithOpenState(storedSettings.marketTreeWindow)
    val doctrinesWindow = WindowSettingsWithOpenState(storedSettings.doctrinesWindow)
    val tournamentWindow = TournamentWindowSettings(storedSettings.tournamentWindow)

    /**
     * Built once under the access lock from the stored list, so both lists start with the same
     * size and order.
     */
    private val _secondaryFitWindows = accessLock.withLock {
        storedSettings.secondaryFitWindows.mapTo(mutableListOf()) { FitWindowSettings(it) }
    }

    /**
     * The settings of the secondary fit windows that are open.
     */
    val secondaryFitWindows: List<FitWindowSettings>
        get() = accessLock.withLock { _secondaryFitWindows.toList() }

    /**
     * The stored entry and its wrapper are created together; the returned wrapper is what
     * removeSecondaryFitWindow needs later.
     */
    fun addSecondaryFitWindow(fitId: Int): FitWindowSettings {
        val stored = StoredFitWindowSettings(fitId = fitId)
        val settings = FitWindowSettings(stored)
        // Both adds happen under one lock so readers of either list never see one entry without
        // the other.
        accessLock.withLock {
            storedSettings.secondaryFitWindows.add(stored)
            _secondaryFitWindows.add(settings)
        }
        // Runs after the lock is released.
        triggerWrite()
        return settings
    }

    fun removeSecondaryFitWindow(settings: FitWindowSettings) {
        accessLock.withLock {
            // List.remove uses equals, and StoredFitWindowSettings is a data class, so the first
            // stored entry with equal bounds and fitId is the one removed; the wrapper list, by
            // contrast, is matched by identity.
            storedSettings.secondaryFitWindows.remove(settings.storedFitWindowSettings)
            _secondaryFitWindows.remove(settings)
        }
        // Runs whether or not anything was found and removed.
        triggerWrite()
    }

    /**
     * The top-level settings below are each delegated to a field of the root stored settings.
     */
    var defaultSkillSetId: Int by mutableStateOfStoredSetting(storedSettings::defaultSkillSetId)
    var activeTournamentId: String? by mutableStateOfStoredSetting(storedSettings::activeTournamentId)
    var suggestTournamentFitTagForNewFits: Boolean by mutableStateOfStoredSetting(storedSettings::suggestTournamentFitTagForNewFits)
    /**
     * Exposed as a MutableState rather than as a delegated var, so callers get the state object
     * itself.
     */
    val doNotAskAboutNonCurrentButActiveTournament: MutableState<Boolean> =
        mutableStateOfStoredSetting(storedSettings::doNotAskAboutNonCurrentButActiveTournament)
    var colorThemeStyle: ColorThemeStyle by mutableStateOfStoredSetting(storedSettings::colorThemeStyle)
    var uiScaleFactorPct: Int by mutableStateOfStoredSetting(storedSettings::uiScalePct)
    var fitExportOptionsDialogValues: FitExportOptionSettings by mutableStateOfStoredSetting(storedSettings::fitExportOptionsDialogValues)
    var regularFitExportOptions: FitExportOptionSettings by mutableStateOfStoredSetting(storedSettings::regularFitExportOptions)
    var compositionExportOptions: CompositionExportOptionSettings by mutableStateOfStoredSetting(storedSettings::compositionExportOptions)
    var compositionExportTemplates: CompositionExportTemplatesSettings by mutableStateOfStoredSetting(storedSettings::compositionExportTemplates)
    var pinnedFitSearches: List<String> by mutableStateOfStoredSetting(storedSettings::pinnedFitSearches)
    var lastXmlExportDirectory: File? by mutableStateOfStoredSetting(storedSettings::lastXmlExportDirectory)
    val packForBattleDialogSettings = PackForBattleDialogSettings(storedSettings.packForBattleDialogSettings)
    val fitOptimizer = FitOptimizerSettings(storedSettings.fitOptimizer)
    val graphs = GraphsSettings(storedSettings.graphs)
    val prices = PricesSettings(storedSettings.prices)
    val ixlavikReleases = ReleasesSettings(storedSettings.ixlavikReleases)

    /**
     * The tags to give a new fit: the active tournament's fit tag, if the user wants it suggested.
     */
    fun newFitTags(): List<String> {
        // With the setting off, no tag is suggested at all.
        if (!suggestTournamentFitTagForNewFits) return emptyList()
        // Yields null when there is no active tournament or its id is not in
        // tournamentDescriptorById.
        val descriptor = activeTournamentId?.let { tournamentDescriptorById[it] }
        // So the result holds at most one tag, and is empty when the descriptor has no suggested
        // fit tag.
        return listOfNotNull(descriptor?.suggestedFitTag)
    }

    /**
     * Holds only the factory for settings without a backing file.
     */
    companion object {
        /**
         * Settings with defaults that are never written to a file.
         */
        fun forTest() = IxlavikSettings(StoredSettings(), null)
    }
}

/**
 * Decodes the settings file's text; keys that are unknown (from other versions) are skipped and
 * missing ones take their defaults.
 */
fun Json.decodeSettings(json: String): StoredSettings = decodeFromString(StoredSettings.serializer(), json)

/**
 * Describes what the analytics collects.
 */
@Composable
fun CollectedInformationDescription() {
    // Each Text is its own line, in the order shown.
    Column {
        Text("The information collected is:")
        Text("• A random identifier of this installation, not tied to you or your game account.")
        Text("• Your analytics consent choice.")
        Text("No fits, skill sets, character names or other personal information are collected.")
    }
}
