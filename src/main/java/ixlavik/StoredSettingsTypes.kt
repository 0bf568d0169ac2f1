/*
 * Defines the serializable types that make up the stored settings: enums for the colour theme and
 * the analytics consent, option groups for exports, and the settings objects of windows and
 * features. Most of the stored classes give every field a default, so they can be built with no
 * arguments, and most fields are var so they can be assigned in place. The export option classes
 * have no defaults, so their values must always be given.
 */
package ixlavik

import java.util.UUID
import kotlinx.serialization.Serializable
import ixlavik.formats.EftExportOptions

/**
 * The colour theme: follow the system's, or always light or dark.
 */
@Serializable
enum class ColorThemeStyle {
    /**
     * Serialized by entry name, so renaming an entry changes what is written and what earlier
     * files decode to.
     */
    System, Light, Dark
}

/**
 * Whether the user agreed to analytics tracking.
 */
@Serializable
enum class AnalyticsConsent {
    Undecided, Yes, No
}

@Serializable
data class FitExportOptionSettings(
    val eftExportOptions: EftExportOptions,
)

@Serializable
data class CompositionExportOptionSettings(
    val includeInactiveShips: Boolean,
    val includeReplacementShips: Boolean,
    val includeUtilities: Boolean,
    val includeNote: Boolean,
    val useTemplates: Boolean,
)

@Serializable
data class CompositionExportTemplatesSettings(
    val titleTemplate: String,
    val shipTemplate: String,
    val utilityTemplate: String,
    val noteTemplate: String,
)

/**
 * A window's position and size in dp; a null part was never saved.
 */
@Serializable
data class StoredWindowBounds(
    val x: Float? = null,
    val y: Float? = null,
    val width: Float? = null,
    val height: Float? = null,
)

/**
 * The window wrappers take this interface, so each window's stored class implements it with a
 * mutable bounds.
 */
interface StoredWindowSettings {
    var bounds: StoredWindowBounds?
}

@Serializable
data class StoredFitWindowSettings(
    override var bounds: StoredWindowBounds? = null,
    var fitId: Int? = null,
) : StoredWindowSettings

@Serializable
data class StoredWindowSettingsWithOpenState(
    override var bounds: StoredWindowBounds? = null,
    var open: Boolean = false,
) : StoredWindowSettings

@Serializable
data class StoredTournamentWindowSettings(
    override var bounds: StoredWindowBounds? = null,
    var tournamentId: String? = null,
) : StoredWindowSettings

@Serializable
data class StoredOptionalDronesGraphSettings(
    var includeDrones: Boolean = true,
)

@Serializable
data class StoredLockTimeGraphSettings(
    var virtualFitScanResolution: Double = 500.0,
)

@Serializable
data class StoredGraphSettings(
    val webGraph: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val lockTimeGraph: StoredLockTimeGraphSettings = StoredLockTimeGraphSettings(),
)

@Serializable
data class StoredFitOptimizerSettings(
    var goalName: String? = null,
    var priceLimit: Double? = null,
    var includeActiveModules: Boolean = true,
    var includeReactiveArmorHardener: Boolean = false,
)

@Serializable
data class StoredEveItemPricesSettings(
    var showInFitEditor: Boolean = true,
    var showInFitEditorSuggestedItems: Boolean = true,
)

@Serializable
data class StoredAnalyticsSettings(
    val clientId: String = UUID.randomUUID().toString(),
    var consent: AnalyticsConsent = AnalyticsConsent.Undecided,
)

@Serializable
data class StoredIxlavikReleasesSettings(
    var latestReleaseVersionCode: Map<ReleaseType, Int> = emptyMap(),
    var latestSkippedVersionCode: Int = 0,
    var notifyOnNewRelease: Boolean = true,
    var upgradeLane: ReleaseType = ReleaseType.Stable,
)
