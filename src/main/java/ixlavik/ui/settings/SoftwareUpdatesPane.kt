/*
 * Builds a settings pane for release updates: a row where the user toggles new-release
 * notifications and picks which ReleaseType lane to follow, then a centered block comparing the
 * running version with the newest release of that lane. The notify flag and lane are read from and
 * written back to IxlavikContext.settings.ixlavikReleases, the state both sections share. The
 * release block observes the latest releases as state and shows a pending message, the failure
 * text, a no-release message, an up-to-date message, or the release details with a link.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import compose.utils.SingleLineText
import compose.utils.VSpacer
import compose.widgets.DropdownField
import ixlavik.IXLAVIK_RELEASE_DATE_FORMAT
import ixlavik.IxlavikContext
import ixlavik.ReleaseType
import ixlavik.loadLatestIxlavikReleasesAsState
import ixlavik.ui.Checkbox
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.UrlText

/**
 * Stacks the lane selector, a divider and the release block inside the theme's edge margins.
 */
@Composable
fun SoftwareUpdatesPane() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(IxlavikTheme.spacing.edgeMargins),
    ) {
        UpgradeLaneSelector()
        VSpacer(IxlavikTheme.spacing.xxlarge)

        Divider()
        VSpacer(IxlavikTheme.spacing.xxlarge)

        LatestVersion(modifier = Modifier
            .fillMaxWidth()
            .weight(1f))

        // With LatestVersion weighted 1f and this spacer 0.5f, leftover height is split 2:1, so
        // the release block gets two thirds of it and stays clear of the column's bottom.
        Spacer(Modifier.weight(0.5f))
    }
}

@Composable
private fun UpgradeLaneSelector() {
    Row {
        val releasesSettings = IxlavikContext.settings.ixlavikReleases
        // The checkbox reads its state from the settings object, and each toggle assigns the new
        // value back to it.
        IxlavikTheme.Checkbox(
            isChecked = releasesSettings.notifyOnNewRelease,
            { releasesSettings.notifyOnNewRelease = it },
            modifier = Modifier.alignByBaseline()
        )
        Column {
            Row {
                // Each piece of the sentence aligns by baseline so the text around the dropdown
                // lines up with the dropdown's own text.
                Text(
                    text = "Notify me when a new ",
                    modifier = Modifier.alignByBaseline(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                DropdownField(
                    options = ReleaseType.entries,
                    selectedOption = releasesSettings.upgradeLane,
                    onPick = { _, lane ->
                        if (releasesSettings.upgradeLane != lane) {
                            releasesSettings.upgradeLane = lane
                            releasesSettings.resetLatestSkippedVersionCode()
                        }
                    },
                    modifier = Modifier.width(120.dp).alignByBaseline()
                )
                Text(
                    text = " version is released",
                    modifier = Modifier.alignByBaseline(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            VSpacer(IxlavikTheme.spacing.xxsmall)

            val upgradeLane = releasesSettings.upgradeLane
            // Keyed on the lane, so the sentence is rebuilt only when the lane changes, not on
            // every recomposition.
            val annotatedString = remember(upgradeLane) {
                buildAnnotatedString {
                    append("You will be notified whenever a ")
                    val underlineStyle = SpanStyle(textDecoration = TextDecoration.Underline)

                    // All release types up to and including the selected lane
                    val notifiedReleaseTypes = ReleaseType.entries.takeWhile { it <= upgradeLane }
                    // Enum comparison follows declaration order, so takeWhile keeps the selected
                    // lane and every type declared before it.
                    notifiedReleaseTypes.forEachIndexed { index, it ->
                        withStyle(underlineStyle) {
                            append(it.displayName)
                        }
                        // Joins names as a spoken list: for three types A, B, C, index 0 adds ",
                        // ", index 1 adds " or " and index 2 adds nothing, giving "A, B or C"; a
                        // single type gets no separator, since 0 is neither size-2 (-1) nor below
                        // size-1 (0).
                        if (index == notifiedReleaseTypes.size - 2) {
                            append(" or ")
                        } else if (index < notifiedReleaseTypes.size - 1) {
                            append(", ")
                        }
                    }
                    append(" version is released.")
                }
            }
            Text(
                annotatedString,
                style = IxlavikTheme.textStyles.detailedText(),
            )
        }
    }
}

@Composable
private fun LatestVersion(modifier: Modifier) {
    // Makes the release texts selectable, and wrapContentSize centers the column within the
    // weighted area the caller gives it.
    SelectionContainer(modifier.wrapContentSize()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
        LatestReleaseInfo()
        FeatureFlag(BetaFeatures.AUTO_UPDATES) { checkForUpdates ->
            if (checkForUpdates) {
                Text("Autoupdates for eligible releases are supported for the current install, enabled if tc is fully installed",
                    style = IxlavikTheme.textStyles.body)
            }
        }
        }
    }
}

/**
 * The running version, and the latest release of the lane the user follows.
 */
@Composable
private fun LatestReleaseInfo() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        SingleLineText("Your Ixlavik", style = IxlavikTheme.textStyles.mediumHeading)
        VSpacer(IxlavikTheme.spacing.xxxsmall)
        // The running version name and release date are literals, not values taken from settings
        // or the loaded releases.
        SingleLineText("1.9.14")
        VSpacer(IxlavikTheme.spacing.xxxsmall)
        SingleLineText(
            IXLAVIK_RELEASE_DATE_FORMAT.format(
                1791385200000L
            )
        )

        VSpacer(IxlavikTheme.spacing.xlarge)

        val latestReleasesResult by loadLatestIxlavikReleasesAsState()
        // Copies the delegated state into a local val so the null and failure checks below can
        // smart-cast it.
        val latestReleases = latestReleasesResult
        // Null means the load has not finished yet; a failed result shows its failure text instead
        // of release data.
        if (latestReleases == null) {
            SingleLineText("Checking for updates")
        } else if (latestReleases.isFailure) {
            Text(latestReleases.failure())
        } else {
            // When this is null no lookup runs, and the no-release message names the user's chosen
            // lane.
            val lane = IxlavikContext.settings.ixlavikReleases.latestUpgradeableReleaseType()
            val latestRelease = lane?.let { latestReleases.value()[it] }
            if (latestRelease == null) {
                val userLane = IxlavikContext.settings.ixlavikReleases.upgradeLane
                SingleLineText(
                    text = "No ${userLane.displayName} or better release is available yet"
                )
            } else if (latestRelease.versionCode == 35) {
                SingleLineText("Ixlavik is up to date")
            } else {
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

            // The link appears for both the up-to-date and the newer-release cases;
            // DisableSelection keeps it out of the surrounding selectable text.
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
