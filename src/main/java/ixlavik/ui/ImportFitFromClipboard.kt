package ixlavik.ui

import androidx.compose.ui.platform.Clipboard
import compose.widgets.SnackbarHostState
import ixlavik.IxlavikContext

/**
 * Imports a single fit from the clipboard and opens it in the current window.
 * If the clipboard does not contain a valid fit, shows a snackbar error message instead.
 *
 * _Must be called from a coroutine scope._
 */
internal suspend fun importFitFromClipboardAndOpen(
    clipboard: Clipboard,
    fitOpener: WindowFitOpener,
    snackbarHostState: SnackbarHostState,
) {
    // New fits receive the tags currently configured in settings for new fits.
    val importResult = importFitFromClipboard(
        clipboard,
        IxlavikContext.settings.newFitTags(),
    )

    // A successful import is opened only in the current window; a failure leaves windows untouched
    // and reports the failure text.
    if (importResult.isSuccess) {
        fitOpener.openFitInCurrentWindow(importResult.value())
    } else {
        snackbarHostState.showSnackbar(importResult.failure())
    }
}
