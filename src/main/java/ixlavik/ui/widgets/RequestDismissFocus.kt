/*
 * Requests focus on the element attached to the given requester, then asks the input mode manager
 * for keyboard mode.
 */
package ixlavik.ui.widgets

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

internal suspend fun requestDismissFocus(
    dismissFocusRequester: FocusRequester,
    inputModeManager: InputModeManager,
) {
    dismissFocusRequester.requestFocus()
    inputModeManager.requestInputMode(InputMode.Keyboard)
}
