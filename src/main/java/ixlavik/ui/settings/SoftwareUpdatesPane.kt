package ixlavik.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import compose.utils.SingleLineText
import compose.utils.VSpacer
import ixlavik.IXLAVIK_RELEASE_DATE_FORMAT
import ixlavik.IxlavikContext
import ixlavik.loadLatestIxlavikReleasesAsState
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.UrlText

@Composable
internal fun SoftwareUpdatesPane() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        SingleLineText("Your Ixlavik", style = IxlavikTheme.textStyles.mediumHeading)
        VSpacer(IxlavikTheme.spacing.xxxsmall)
        SingleLineText("1.9.14")
        VSpacer(IxlavikTheme.spacing.xxxsmall)
        SingleLineText(
            IXLAVIK_RELEASE_DATE_FORMAT.format(
                1791385200000L
            )
        )

        VSpacer(IxlavikTheme.spacing.xlarge)

        val latestReleasesResult by loadLatestIxlavikReleasesAsState()
        // Copying the delegated state into a local lets the null and failure checks below
        // smart-cast it, which a delegated property does not allow.
        val latestReleases = latestReleasesResult
        // A null result means the check is still running, not that it failed.
        if (latestReleases == null) {
            SingleLineText("Checking for updates")
        } else if (latestReleases.isFailure) {
            Text(latestReleases.failure())
        } else {
            val lane = IxlavikContext.settings.ixlavikReleases.latestUpgradeableReleaseType()
            // This is null when no release type can be upgraded to, or when the loaded releases
            // have no entry for that type.
            val latestRelease = lane?.let { latestReleases.value()[it] }
            // Only an exact versionCode of 35 counts as up to date; any other code, higher or
            // lower, shows the release details.
            if (latestRelease == null) {
                val userLane = IxlavikContext.settings.ixlavikReleases.upgradeLane
                SingleLineText(
                    text = "No ${userLane.displayName} or better release is available yet"
                )
            } else if (latestRelease.versionCode == 35) {
                SingleLineText("Ixlavik is up to date")
            } else {
                // lane cannot be null here, because a non-null latestRelease was only found
                // through it.
                SingleLineText(
                    text = "Latest ${lane!!.displayName} Release",
                    style = IxlavikTheme.textStyles.mediumHeading
                )

                VSpacer(IxlavikTheme.spacing.xxxsmall)
                SingleLineText(latestRelease.versionName)
                SingleLineText(latestRelease.displayReleaseDate)
                SingleLineText(
                    text = latestRelease.releaseNote,
                )
            }

            // The link also shows when up to date, since it depends only on a release being found.
            if (latestRelease != null) {
                DisableSelection {
                    VSpacer(IxlavikTheme.spacing.xxxsmall)
                    UrlText(
                        text = "Release web page",
                        url = latestRelease.infoUrl
                    )
                }
            }
        }
    }
}
