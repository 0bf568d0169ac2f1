package ixlavik.ui

import androidx.compose.ui.platform.Clipboard
import compose.utils.setText
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.formats.EftExportOptions
import ixlavik.formats.toEft

/**
 * How a fit is put on the clipboard.
 */
sealed interface FitExportOptions {
    class Eft(val eftExportOptions: EftExportOptions) : FitExportOptions
}

/**
 * Puts the fit on the clipboard in the form [options] say.
 */
fun copyFitToClipboard(clipboard: Clipboard, fitHandle: FitHandle, options: FitExportOptions) {
    // A fit without stored data puts nothing on the clipboard and leaves it unchanged.
    val storedFit = fitHandle.storedFit ?: return
    // The when is exhaustive over the sealed FitExportOptions, so a new export format requires a
    // branch here.
    val text = when (options) {
        is FitExportOptions.Eft -> with(IxlavikContext.eveData) { storedFit.toEft(options.eftExportOptions) }
    }
    clipboard.setText(text)
}
