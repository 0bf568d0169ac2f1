package ixlavik.ui.settings

import androidx.compose.runtime.Composable
import ixlavik.IxlavikContext
import ixlavik.ReleaseType

/**
 * Features still in testing. They are on for users who follow releases less stable than
 * [ReleaseType.Stable], and off otherwise.
 */
enum class BetaFeatures {
    AUTO_UPDATES;

    /**
     * This is read again on each access. It relies on ReleaseType's ordering: any lane greater
     * than Stable turns the feature on.
     */
    val isEnabled: Boolean
        get() = IxlavikContext.settings.ixlavikReleases.upgradeLane > ReleaseType.Stable
}

/**
 * Shows [content], telling it whether [flag] is enabled; reading the upgrade lane here recomposes
 * the content when the user changes it.
 */
@Composable
fun FeatureFlag(flag: BetaFeatures, content: @Composable (enabled: Boolean) -> Unit) {
    // The flag is read during composition, so a lane change recomposes the content.
    content(flag.isEnabled)
}
