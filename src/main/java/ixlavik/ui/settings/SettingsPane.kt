/*
 * Lists the panes of the settings window as enum entries, each pairing the title shown for it with
 * the composable that draws its content. The order of the entries is the order of the list, and no
 * pane has an icon, since icon always returns null.
 */
package ixlavik.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.ui.widgets.PaneDescriptor

/**
 * The panes of the settings window, in the order they are listed.
 */
enum class SettingsPane(
    override val title: String,
    val content: @Composable () -> Unit,
) : PaneDescriptor {
    SkillSets("Skill Sets", { SkillSetsPane() }),
    Prices("Prices", { PricesPane() }),
    FitExport("Fit Export", { FitExportOptionsPane() }),
    Tournaments("Tournaments", { TournamentsPane() }),
    CompositionExport("Composition Export", { CompositionExportTemplatesPane() }),
    Appearance("Appearance", { AppearanceSettingsPane() }),
    Analytics("Analytics", { AnalyticsConsentSettingsPane() }),
    SoftwareUpdates("Software Updates", { SoftwareUpdatesPane() }),
    About("About", { AboutPane() });

    override val icon: (@Composable (Modifier) -> Unit)? get() = null
}
