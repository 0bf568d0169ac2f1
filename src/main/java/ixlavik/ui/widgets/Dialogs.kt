/*
 * Hosts shared error, info and confirmation dialogs. ProvideStandardDialogs publishes a
 * StandardDialogs object through LocalStandardDialogs, and code inside the content calls its show
 * methods, each of which stores a state holder in one of three remembered slots. Every non-null
 * slot renders its dialog after the content, and dismissing a dialog clears its slot. Showing the
 * same kind again while its slot is set replaces the earlier request instead of queuing it.
 */
package ixlavik.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Reading this outside ProvideStandardDialogs throws, because the default factory calls error.
 */
val LocalStandardDialogs = compositionLocalOf<StandardDialogs> { error("No StandardDialogs provided") }

@Composable
fun ProvideStandardDialogs(
    content: @Composable () -> Unit,
) {
    class DialogState(
        val title: String?,
        val message: String,
        val focusConfirmButton: Boolean,
    )

    class ConfirmDialogState(
        val title: String?,
        val message: String,
        val confirmText: String,
        val onConfirm: () -> Unit,
        val onReject: (() -> Unit)?,
    )

    // Each slot holds at most one pending dialog, and null means hidden. The three kinds are
    // independent, so all of them can be open at once.
    var errorDialogState by remember { mutableStateOf<DialogState?>(null) }
    var infoDialogState by remember { mutableStateOf<DialogState?>(null) }
    var confirmDialogState by remember { mutableStateOf<ConfirmDialogState?>(null) }

    // Remembered once, so the provided object keeps its identity across recompositions. Its
    // methods write the state delegates, which triggers the recomposition that shows the dialog.
    val standardDialogs: StandardDialogs = remember {
        object : StandardDialogs {
            override fun showErrorDialog(message: String, title: String?, focusConfirmButton: Boolean) {
                errorDialogState = DialogState(
                    title = title,
                    message = message,
                    focusConfirmButton = focusConfirmButton,
                )
            }

            override fun showInfoDialog(message: String, title: String?, focusConfirmButton: Boolean) {
                infoDialogState = DialogState(
                    title = title,
                    message = message,
                    focusConfirmButton = focusConfirmButton,
                )
            }

            override fun showConfirmDialog(
                text: String,
                confirmText: String,
                title: String?,
                onConfirm: () -> Unit,
                onReject: (() -> Unit)?,
            ) {
                confirmDialogState = ConfirmDialogState(
                    title = title,
                    message = text,
                    confirmText = confirmText,
                    onConfirm = onConfirm,
                    onReject = onReject,
                )
            }
        }
    }

    CompositionLocalProvider(
        LocalStandardDialogs provides standardDialogs,
    ) {
        content()
    }

    // onDismiss resets the slot to null, which removes the dialog on the next recomposition.
    errorDialogState?.let {
        ErrorDialog(
            onDismiss = { errorDialogState = null },
            title = it.title,
            text = it.message,
            focusConfirmButton = it.focusConfirmButton,
        )
    }

    infoDialogState?.let {
        InfoDialog(
            onDismiss = { infoDialogState = null },
            title = it.title,
            text = it.message,
            focusConfirmButton = it.focusConfirmButton,
        )
    }

    // onConfirm and onReject are passed on unchanged. Only onDismiss clears the slot, so whether
    // confirming also closes the dialog depends on ConfirmationDialog.
    confirmDialogState?.let {
        ConfirmationDialog(
            onDismiss = { confirmDialogState = null },
            onConfirm = it.onConfirm,
            onReject = it.onReject,
            title = it.title,
            text = it.message,
            confirmText = it.confirmText,
        )
    }
}
