/*
 * Shows and edits two tournament settings: which tournament's rules are active, with None as a
 * choice, and whether new fits get the tournament's fit tag suggested. Each control reads
 * IxlavikContext.settings and writes a click straight back to it.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.IxlavikContext
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.RadioButtonWithText

/**
 * The tournament whose rules are in use (or none), and whether new fits get its fit tag.
 */
@Composable
internal fun TournamentsPane() {
    val settings = IxlavikContext.settings
    Column(
        modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.large),
    ) {
        Text("Active tournament", style = IxlavikTheme.textStyles.mediumHeading)
        // IntrinsicSize.Max makes the column as wide as its widest option, so the fillMaxWidth
        // rows share that width and their click areas line up.
        Column(Modifier.width(IntrinsicSize.Max)) {
            // Selected when no tournament id is set; clicking it clears the id.
            RadioButtonWithText(
                text = "None",
                selected = settings.activeTournamentId == null,
                onClick = { settings.activeTournamentId = null },
                modifier = Modifier.fillMaxWidth(),
            )
            // One option per descriptor, in the map's iteration order; an option is selected when
            // its id equals the active id.
            for (descriptor in tournamentDescriptorById.values) {
                RadioButtonWithText(
                    text = descriptor.name,
                    selected = settings.activeTournamentId == descriptor.id,
                    onClick = { settings.activeTournamentId = descriptor.id },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        CheckboxedText(
            text = "Suggest tournament fit tag for new fits",
            checked = settings.suggestTournamentFitTagForNewFits,
            onCheckChanged = { settings.suggestTournamentFitTagForNewFits = it },
        )
    }
}
