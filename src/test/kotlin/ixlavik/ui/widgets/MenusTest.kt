/*
 * Checks that a MenuItem recomposes when the state behind its text and enabled flag changes, so
 * one item can switch between two labels.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.ProvideBaseColors
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class MenusTest {
    @Test
    fun menuItemShowsItsCurrentTextAndEnabledState() = runComposeUiTest {
        // Held in Compose state so that the assignment below recomposes the item; a plain var
        // would leave the old text on screen.
        var rulesInUse by mutableStateOf(false)
        setContent {
            IxlavikTheme.ProvideBaseColors(isDarkScheme = false) {
                Column {
                    MenuItem(if (rulesInUse) "Stop Using Rules" else "Use Rules", enabled = !rulesInUse, onCloseMenu = {}) {}
                }
            }
        }
        onNodeWithText("Use Rules").assertIsEnabled()
        rulesInUse = true
        // The finder waits for the UI to go idle, so it sees the recomposed item: the new text and
        // the disabled state.
        onNodeWithText("Stop Using Rules").assertIsNotEnabled()
    }
}
