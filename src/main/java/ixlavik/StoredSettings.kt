/*
 * Holds the application's saved preferences as one kotlinx-serialization data class: window
 * layouts, tournament and skill-set choices, export options, graph, optimizer, price and release
 * settings, and launch and analytics data. Each property has a default, so when stored data lacks
 * a key, decoding uses that default instead of failing. Plain `var` fields can be reassigned
 * directly, while `val` fields hold nested settings objects, and the secondary window list is
 * mutable in place.
 */
package ixlavik

import java.io.File
import kotlin.math.roundToInt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ixlavik.formats.EftExportOptions

@Serializable
data class StoredSettings(
    val mainWindow: StoredFitWindowSettings = StoredFitWindowSettings(),
    @SerialName("secondaryWindows")
    val secondaryFitWindows: MutableList<StoredFitWindowSettings> = mutableListOf(),
    val marketTreeWindow: StoredWindowSettingsWithOpenState = StoredWindowSettingsWithOpenState(),
    val tournamentWindow: StoredTournamentWindowSettings = StoredTournamentWindowSettings(),
    val doctrinesWindow: StoredWindowSettingsWithOpenState = StoredWindowSettingsWithOpenState(),
    var defaultSkillSetId: Int = BuiltInSkillSets.default.skillSetId,
    val packForBattleDialogSettings: StoredPackForBattleDialogSettings = StoredPackForBattleDialogSettings(),
    var activeTournamentId: String? = null,
    var suggestTournamentFitTagForNewFits: Boolean = true,
    var doNotAskAboutNonCurrentButActiveTournament: Boolean = false,
    var colorThemeStyle: ColorThemeStyle = ColorThemeStyle.System,
    var uiScalePct: Int = (DefaultApplicationUiScale * 100).roundToInt(),
    @SerialName("fitExportOptionsDialog")
    var fitExportOptionsDialogValues: FitExportOptionSettings = FitExportOptionSettings(EftExportOptions.includeAll),
    @SerialName("fitExportOptions")
    var regularFitExportOptions: FitExportOptionSettings = FitExportOptionSettings(EftExportOptions.includeAll),
    val graphs: StoredGraphSettings = StoredGraphSettings(),
    var compositionExportOptions: CompositionExportOptionSettings = CompositionExportOptionSettings(
        true,
        true,
        true,
        true,
        false,
    ),
    var compositionExportTemplates: CompositionExportTemplatesSettings = CompositionExportTemplatesSettings(
        "",
        "",
        "",
        "",
    ),
    var pinnedFitSearches: List<String> = emptyList(),
    @Serializable(with = FileAsPathSerializer::class)
    var lastXmlExportDirectory: File? = null,
    val fitOptimizer: StoredFitOptimizerSettings = StoredFitOptimizerSettings(),
    val prices: StoredEveItemPricesSettings = StoredEveItemPricesSettings(),
    val ixlavikReleases: StoredIxlavikReleasesSettings = StoredIxlavikReleasesSettings(),

    var launchCount: Long = 0,
    val analytics: StoredAnalyticsSettings = StoredAnalyticsSettings(),
)
