package ixlavik.ui.widgets

/**
 * Shows the program's standard dialogs in the current window; see [ProvideStandardDialogs].
 */
interface StandardDialogs {

    /**
     * [focusConfirmButton] sets whether the confirm button has the keyboard focus when the dialog
     * opens.
     */
    fun showErrorDialog(message: String, title: String? = null, focusConfirmButton: Boolean = true)

    /**
     * Takes the same parameters as [showErrorDialog], for a message that reports no error.
     */
    fun showInfoDialog(message: String, title: String? = null, focusConfirmButton: Boolean = true)

    /**
     * Asks the user to confirm; [onConfirm] runs on the confirm button, [onReject] when the dialog
     * is dismissed any other way.
     */
    fun showConfirmDialog(
        text: String,
        confirmText: String,
        title: String? = null,
        onConfirm: () -> Unit,
        onReject: (() -> Unit)? = null,
    )
}

/**
 * Which of a dialog's buttons takes the keyboard focus when it opens.
 */
enum class DialogInitiallyFocusedButton {
    None,
    Confirm,
    Dismiss,
}
