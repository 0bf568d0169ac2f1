package ixlavik.ui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.asAwtTransferable
import java.awt.datatransfer.DataFlavor
import ixlavik.fits.FitHandle
import ixlavik.formats.fitFromEft
import ixlavik.storage.StoredFit
import ixlavik.utils.ValueOrError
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

/**
 * Reads a fit in EFT text form from the clipboard and adds it with [tags]; fails with the message
 * to show when the clipboard holds no text or no fit.
 */
@OptIn(ExperimentalComposeUiApi::class)
suspend fun importFitFromClipboard(clipboard: Clipboard, tags: List<String>): ValueOrError<FitHandle, String> {
    val transferable = clipboard.getClipEntry()?.asAwtTransferable
    val text = transferable
        ?.takeIf { it.isDataFlavorSupported(DataFlavor.stringFlavor) }
        ?.getTransferData(DataFlavor.stringFlavor) as? String
        ?: return ValueOrError.failure("The clipboard holds no text")
    val storedFit = fitFromEft(IxlavikContext.eveData, text)
        ?: return ValueOrError.failure("The clipboard holds no fit in EFT format")
    return ValueOrError.success(
        IxlavikContext.fits.add(storedFit.copy(times = StoredFit.FitTimes.NewFit, tags = tags))
    )
}
