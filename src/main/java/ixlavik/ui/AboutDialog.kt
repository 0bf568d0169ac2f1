/*
 * Builds the application's About dialog and the content it shows. AboutDialog keeps a remembered
 * flag that starts false and registers a desktop About handler that sets it to true, so the dialog
 * opens when the user picks the system's About menu item. Closing or confirming the dialog sets
 * the flag back to false. AboutDialogContent stacks several sections separated by dividers: the
 * product name and version, a hover-driven area, a quote picked at random from ArilouQuotes, a
 * trademark notice, and the running Java runtime's name, version and vendor.
 */
package ixlavik.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import compose.utils.SingleLineText
import compose.utils.VSpacer
import java.awt.Desktop
import java.awt.Window
import ixlavik.ui.widgets.DialogInitiallyFocusedButton
import ixlavik.ui.widgets.InnerDialog

private val ArilouQuotes = listOf(
    "Hello my little one. I am so pleased to see you!\nYou have done well for yourself.\nIt is gratifying.",
    "Hello my clever child. We have met again and I am pleased.\nYour people are so beautiful... so unspoiled.",
    "Did you desire this meeting, Captain, or did we?",
    "Hello. We are pleased to see you again.\nHave you any numbness yet?\nGood. It should be too soon for that. Too soon by far.",
    "Last night as you slept, I touched your face and you smiled!...\nbut now you frown. A pity. Smiling is healthier.",
    "The enemy of your enemy is your friend... at least for a time.",
    "Human. You flail at the wind. Cease your violence.\nWould you hurt your pet? Your child? Your beast?\nPlease... rethink your posture.",
)


@Composable
fun AboutDialog(parentWindow: Window) {
    // This flag is the only thing that opens or closes the dialog. The About handler writes true,
    // and both onDismiss and onConfirm write false.
    var showAboutDialog by remember { mutableStateOf(false) }
    if (showAboutDialog) {
        InnerDialog(
            title = null,
            confirmText = "Close",
            onDismiss = { showAboutDialog = false },
            onConfirm = { showAboutDialog = false },
            modifier = Modifier.width(IxlavikTheme.sizes.aboutDialogWidth),
            initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
        ) {
            AboutDialogContent(Modifier)
        }

        // This effect sits inside the if block, so it leaves composition when the dialog closes
        // and starts again on the next opening. As a result, every opening brings the parent
        // window to the front.
        LaunchedEffect(Unit) {
            parentWindow.toFront()
        }
    }

    // Show the dialog when the system's "About" menu item is selected
    LaunchedEffect(Unit) {
        // setAboutHandler is called only after isSupported confirms APP_ABOUT, because Desktop
        // rejects actions the platform does not support. On such platforms the dialog can never
        // open through this path.
        Desktop.getDesktop().let { desktop ->
            if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
                desktop.setAboutHandler {
                    showAboutDialog = true
                }
            }
        }
    }
}

@Composable
fun AboutDialogContent(modifier: Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SingleLineText(
            text = "Ixlavik 1.9.14",
            style = IxlavikTheme.textStyles.largeHeading.copy(fontWeight = FontWeight.Bold)
        )
        VSpacer(IxlavikTheme.spacing.small)
        BuildOrLaunchCount()
        VSpacer(IxlavikTheme.spacing.xlarge)
        // remember keeps the same quote through recompositions. A new quote is drawn only when
        // this content enters composition again, for example on each reopening of the dialog.
        val chosenQuote = remember { ArilouQuotes.random() }
        Text(
            text = chosenQuote,
            textAlign = TextAlign.Center,
        )
        VSpacer(IxlavikTheme.spacing.xlarge)
        Divider()
        VSpacer(IxlavikTheme.spacing.xlarge)
        // trimIndent removes the shared leading indentation and the blank first and last lines.
        // The centred text therefore starts without margins.
        Text(
            """
                Ixlavik displays icons from EVE Online
                ©2026 Fenris Creations. All rights reserved.

                EVE Online® and Fenris Creations™ and all related logos and other elements are trademarks of Fenris Creations.
            """.trimIndent(),
            textAlign = TextAlign.Center,
            style = IxlavikTheme.textStyles.caption,
        )
        VSpacer(IxlavikTheme.spacing.xlarge)
        Divider()
        VSpacer(IxlavikTheme.spacing.xlarge)
        // Each value comes from a JVM system property. If a property is missing, getProperty
        // returns null and the template prints "null" in its place.
        Text(
            "${System.getProperty("java.runtime.name")} ${System.getProperty("java.version")} by ${System.getProperty("java.vendor")}",
            textAlign = TextAlign.Center,
            style = IxlavikTheme.textStyles.caption,
        )
    }
}

@Composable
private fun BuildOrLaunchCount() {
    // The same interaction source feeds the hoverable modifier below and the hover-state
    // collection inside the Box. Both must use this one instance, or the hover state would never
    // change.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier.fillMaxWidth().hoverable(interactionSource),
        contentAlignment = Alignment.Center
    ) {
        val isHovered by interactionSource.collectIsHoveredAsState()

        // The two visibility blocks have opposite conditions, so exactly one is visible at any
        // time. They fade between each other as the pointer enters or leaves the full-width Box.
        AnimatedVisibility(visible = !isHovered, enter = fadeIn(), exit = fadeOut()) {
        }
        AnimatedVisibility(visible = isHovered, enter = fadeIn(), exit = fadeOut()) {
        }
    }
}
