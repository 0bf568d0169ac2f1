/*
 * Renders a settings pane where the user grants or declines analytics consent and sees text about
 * what is collected. Both radio buttons read and write the same field,
 * IxlavikContext.settings.analytics.consent, and the description at the bottom is picked from that
 * value too.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.AnalyticsConsent
import ixlavik.CollectedInformationDescription
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.RadioButtonWithText

@Composable
fun AnalyticsConsentSettingsPane() {
    Column(
        Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
    ) {
        Text(
            text = "Allow analytics tracking of your use of Ixlavik?",
            style = IxlavikTheme.textStyles.mediumHeading,
        )
        val analyticsSettings = IxlavikContext.settings.analytics

        // Force all settings to be the same width
        Column(Modifier.width(IntrinsicSize.Max)) {
            // While consent is Undecided, neither button is selected, because each one only
            // matches its own value.
            RadioButtonWithText(
                text = "Consent",
                selected = analyticsSettings.consent == AnalyticsConsent.Yes,
                onClick = { analyticsSettings.consent = AnalyticsConsent.Yes },
                modifier = Modifier.fillMaxWidth(),
            )
            RadioButtonWithText(
                text = "Decline",
                selected = analyticsSettings.consent == AnalyticsConsent.No,
                onClick = { analyticsSettings.consent = AnalyticsConsent.No },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The Text calls in the branches below take the detailed text style from this provider.
        ProvideTextStyle(IxlavikTheme.textStyles.detailedText()) {
            // Each of the three consent values shown gets its own description.
            when (analyticsSettings.consent) {
                AnalyticsConsent.Yes ->
                    CollectedInformationDescription()

                AnalyticsConsent.No ->
                    Text("No information, other than your declining, is collected.")

                // An undecided user sees a short explanation first, then the same description
                // shown after consenting.
                AnalyticsConsent.Undecided -> {
                    Text("If you consent, anonymous usage data will be collected to help improve Ixlavik.")
                    CollectedInformationDescription()
                }
            }
        }
    }
}
