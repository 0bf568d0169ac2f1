/*
 * Tests the standard dialogs through the LocalStandardDialogs instance that ProvideStandardDialogs
 * supplies. They check which callback each button fires and that dialogs stack, the one shown last
 * on top.
 */
package ixlavik.ui.widgets

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.ProvideBaseColors
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class StandardDialogsTest {

    @Test
    fun confirmDialogConfirmsOnlyOnItsButton() = runComposeUiTest {
        // Assigned during composition, so it is only read inside runOnIdle, after the first
        // composition has run.
        lateinit var dialogs: StandardDialogs
        setContent {
            IxlavikTheme.ProvideBaseColors(isDarkScheme = false) {
                ProvideStandardDialogs {
                    dialogs = LocalStandardDialogs.current
                }
            }
        }
        var confirmed = 0
        var rejected = 0
        // Runs once the composition is idle, so dialogs has been assigned and the new dialog is
        // composed before the next finder runs.
        fun show() = runOnIdle {
            dialogs.showConfirmDialog(
                text = "Quit Ixlavik?",
                confirmText = "Quit",
                onConfirm = { confirmed++ },
                onReject = { rejected++ },
            )
        }

        show()
        onNodeWithText("Quit Ixlavik?").assertExists()
        // Cancel dismisses the dialog and calls onReject, not onConfirm.
        onNodeWithText("Cancel").performClick()
        onAllNodesWithText("Quit Ixlavik?").assertCountEquals(0)
        assertEquals(0 to 1, confirmed to rejected)

        // The same dialogs instance can show the dialog again after it has been dismissed.
        show()
        onNodeWithText("Quit").performClick()
        onAllNodesWithText("Quit Ixlavik?").assertCountEquals(0)
        assertEquals(1 to 1, confirmed to rejected)
    }

    @Test
    fun errorAndInfoDialogsShowTheirMessageUntilClosed() = runComposeUiTest {
        lateinit var dialogs: StandardDialogs
        setContent {
            // Uses the dark scheme, so these dialogs are also built with the other palette.
            IxlavikTheme.ProvideBaseColors(isDarkScheme = true) {
                ProvideStandardDialogs {
                    dialogs = LocalStandardDialogs.current
                }
            }
        }
        runOnIdle {
            // Both dialogs are requested in one idle pass, so both are on screen together.
            dialogs.showErrorDialog("File is not a fit", title = "Import failed")
            dialogs.showInfoDialog("3 fits imported")
        }
        onNodeWithText("Import failed").assertExists()
        onNodeWithText("3 fits imported").assertExists()
        // The info dialog, shown last, is on top and takes the click
        onAllNodesWithText("Close").assertCountEquals(2)[1].performClick()
        onAllNodesWithText("3 fits imported").assertCountEquals(0)
        // Only the error dialog is left, so its Close is the single match.
        onAllNodesWithText("Close").assertCountEquals(1)[0].performClick()
        onAllNodesWithText("Close").assertCountEquals(0)
    }
}
