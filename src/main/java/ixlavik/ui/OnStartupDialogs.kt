/*
 * Shows at most one of three dialogs at startup: an analytics consent prompt, an offer to
 * deactivate a tournament that is active but not current, or a new-release notice.
 * OnStartupDialogs keeps one remembered state per dialog. A single LaunchedEffect picks the first
 * case that applies, sets that state and brings the window to the front. Each dialog's onDismiss
 * resets its own state, which removes it from composition. The buttons write the user's choices
 * into IxlavikContext.settings, and the next startup check reads them back.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler

import compose.utils.LocalWindow
import compose.utils.VSpacer

import kotlinx.coroutines.delay

import kotlin.time.Duration.Companion.seconds

import ixlavik.AnalyticsConsent
import ixlavik.CollectedInformationDescription
import ixlavik.LocalIxlavikWindowManager
import ixlavik.ReleaseType
import ixlavik.IxlavikContext
import ixlavik.loadLatestIxlavikReleasesAsState
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.ui.settings.SettingsPane
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.ClickableText
import ixlavik.ui.widgets.InnerDialog

@Composable
fun OnStartupDialogs() {
    var showDeactivateNonCurrentTournamentDialog by remember { mutableStateOf(false) }
    val activeTournament = IxlavikContext.tournaments.activeTournamentDescriptor
    // The dialog needs both the flag and a non-null activeTournament, so it stops rendering once
    // the active tournament is cleared, even if the flag is still true.
    if (showDeactivateNonCurrentTournamentDialog && activeTournament != null) {
        DeactivateNonCurrentTournamentDialog(activeTournament = activeTournament, onDismiss = {
            showDeactivateNonCurrentTournamentDialog = false
        })
    }
    // Null hides the dialog, and a non-null value both shows it and names the release type it
    // describes.
    var newIxlavikReleaseDialogUpgradeReleaseType: ReleaseType? by remember { mutableStateOf(null) }
    newIxlavikReleaseDialogUpgradeReleaseType?.let {
        NewIxlavikReleaseDialog(upgradeReleaseType = it, onDismiss = {
            newIxlavikReleaseDialogUpgradeReleaseType = null
        })
    }
    var showAnalyticsConsentDialog by remember { mutableStateOf(false) }
    if (showAnalyticsConsentDialog) {
        AnalyticsConsentDialog(onDismiss = { showAnalyticsConsentDialog = false })
    }

    val settings = IxlavikContext.settings
    val window = LocalWindow.current
    // Keyed on Unit, so it runs once each time this composable enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        // If the composable leaves composition within this second, the effect is cancelled and no
        // dialog is shown.
        delay(1.seconds)
        // Only the first matching branch runs, so one dialog at most appears per startup. For
        // example, with consent Undecided and an update available, only the consent dialog shows.
        when {
            settings.analytics.consent == AnalyticsConsent.Undecided -> {
                showAnalyticsConsentDialog = true
                window?.toFront()
                return@LaunchedEffect
            }
            // activeTournament was read during composition, while currentTournamentDescriptor is
            // read now, after the delay.
            activeTournament != null && activeTournament != IxlavikContext.tournaments.currentTournamentDescriptor &&
                    !settings.doNotAskAboutNonCurrentButActiveTournament.value -> {
                showDeactivateNonCurrentTournamentDialog = true
                window?.toFront()
                return@LaunchedEffect
            }
            else -> {
                // A null result ends the effect and shows nothing.
                val (upgradeReleaseType, upgradeVersionCode) =
                    settings.ixlavikReleases.latestUpgradeableReleaseTypeAndVersionCode() ?: return@LaunchedEffect
                // Both comparisons are strict. For example, with upgrade code 40, a skipped code
                // of 40 hides the dialog while 39 shows it, and any code of 35 or less is never
                // offered.
                if (upgradeVersionCode > 35 &&
                    upgradeVersionCode > settings.ixlavikReleases.latestSkippedVersionCode) {
                    newIxlavikReleaseDialogUpgradeReleaseType = upgradeReleaseType
                    window?.toFront()
                    return@LaunchedEffect
                }
            }
        }
    }
}

@Composable
private fun AnalyticsConsentDialog(onDismiss: () -> Unit) {
    val settings = IxlavikContext.settings.analytics
    // The three extra buttons take the place of confirm and dismiss. "Decide Later" leaves consent
    // Undecided, so the prompt returns at the next startup.
    InnerDialog(
        title = "Analytics tracking",
        confirmText = null,
        dismissText = null,
        onDismiss = onDismiss,
        extraButtons = {
            IxlavikTheme.FlatButtonWithText("Consent", onClick = {
                settings.consent = AnalyticsConsent.Yes
                onDismiss()
            })
            IxlavikTheme.FlatButtonWithText("Decline", onClick = {
                settings.consent = AnalyticsConsent.No
                onDismiss()
            })
            IxlavikTheme.FlatButtonWithText("Decide Later", onClick = onDismiss)
        }
    ) {
        CollectedInformationDescription()
    }
}

@Composable
private fun DeactivateNonCurrentTournamentDialog(
    activeTournament: TournamentDescriptor,
    onDismiss: () -> Unit,
) {
    // Confirm only clears activeTournamentId. Close just hides the dialog, so the question returns
    // next startup unless "Don't ask again" is ticked.
    InnerDialog(
        confirmText = "Deactivate ${activeTournament.shortName}",
        dismissText = "Close",
        onConfirm = {
            IxlavikContext.settings.activeTournamentId = null
        },
        onDismiss = onDismiss,
    ) {
        Column {
            Text("""
                   ${activeTournament.name} is over. Congratulations to ${activeTournament.winner}!
                   Would you like to stop using the rules for ${activeTournament.shortName} now?
                """.trimIndent())
            VSpacer(IxlavikTheme.spacing.larger)
            // Bound to the same setting the startup check reads, so ticking it takes effect
            // whichever button closes the dialog.
            CheckboxedText(
                "Don't ask again",
                IxlavikContext.settings.doNotAskAboutNonCurrentButActiveTournament
            )
            VSpacer(IxlavikTheme.spacing.xsmall)
            Text(
                "You can change the active tournament any time in Settings→Tournaments",
                style = IxlavikTheme.textStyles.detailedText()
            )
        }
    }
}

@Composable
private fun NewIxlavikReleaseDialog(upgradeReleaseType: ReleaseType, onDismiss: () -> Unit) {
    val urlHandler = LocalUriHandler.current
    // Null while loading, then a result holding either a failure or releases keyed by type.
    // releaseInfo stays null in every case except a success that contains this type.
    val releases = loadLatestIxlavikReleasesAsState().value
    val releaseInfo = releases?.valueOrNull()?.get(upgradeReleaseType)
    val windowManager = LocalIxlavikWindowManager.current

    // Visit and Skip stay disabled until releaseInfo exists, which is how Skip's releaseInfo!! is
    // reached only with a value present.
    InnerDialog(
        title = "New Ixlavik Release Available",
        confirmText = null,
        dismissText = null,
        onConfirm = null,
        onDismiss = onDismiss,
        extraButtons = {
            IxlavikTheme.FlatButtonWithText("Visit webpage", enabled = releaseInfo != null, onClick = {
                releaseInfo?.infoUrl?.let { urlHandler.openUri(it) }
            })
            IxlavikTheme.FlatButtonWithText("Skip this release", enabled = releaseInfo != null, onClick = {
                IxlavikContext.settings.ixlavikReleases.latestSkippedVersionCode = releaseInfo!!.versionCode
                onDismiss()
            })
            IxlavikTheme.FlatButtonWithText("Remind me later", onClick = onDismiss)
        }
    ) {
        // The branches follow the loading states: pending, failed, loaded without this type, and
        // loaded.
        if (releases == null) {
            SingleLineText("Fetching latest version metadata")
        } else if (releases.isFailure) {
            Text(releases.failure())
        } else if (releaseInfo == null) {
            SingleLineText("Something is fishy...")
            SingleLineText("No ${upgradeReleaseType.displayName} release is available yet")
        } else {
            // Makes the release text selectable. DisableSelection below keeps the settings link
            // out of the selection.
            SelectionContainer {
                Column {
                    SingleLineText("Version ${releaseInfo.versionName}")
                    SingleLineText("Released on ${releaseInfo.displayReleaseDate}")
                    SingleLineText(releaseInfo.releaseNote)
                    DisableSelection {
                        VSpacer(IxlavikTheme.spacing.small)
                        // Opens the settings window on the SoftwareUpdates pane and closes this
                        // dialog.
                        ClickableText("Change release notification settings", onClick = {
                            windowManager.showSettingsWindow(SettingsPane.SoftwareUpdates)
                            onDismiss()
                        })
                    }
                }
            }
        }
    }
}
