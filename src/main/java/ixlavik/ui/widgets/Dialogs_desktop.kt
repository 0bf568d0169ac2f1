/*
 * Builds desktop modal dialogs that all share one layout. InnerDialog draws an elevated surface
 * holding an optional bold title, the caller's content and a right-aligned row of buttons.
 * ConfirmationDialog, ErrorDialog, InfoDialog and ActionInProgressDialog wrap it with
 * width-bounded message text and fixed button setups. Every button click and every platform
 * dismiss request ends by calling onDismiss, after onReject or onConfirm runs first. One button
 * can be given keyboard focus once, right after the dialog first composes.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import compose.utils.Padding
import ixlavik.ui.FlatButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText

/**
 * The start and end margins are reused by the title, content and button rows, while top and bottom
 * are applied only once, by the outer column.
 */
val InnerDialogPadding = Padding(
    IxlavikTheme.spacing.horizontalEdgeMargin,
    IxlavikTheme.spacing.xlarge,
    IxlavikTheme.spacing.horizontalEdgeMargin,
    IxlavikTheme.spacing.small
)

/**
 * Top and bottom are zeroed because the outer column already pads vertically, so only the side
 * margins remain and vertical space is not added twice.
 */
private val TitlePadding =
    InnerDialogPadding.copy(
        top = 0.dp,
        bottom = 0.dp
    )

/**
 * Holds the same side-only values as TitlePadding, kept separate so the button row can change on
 * its own.
 */
private val ButtonPanelPadding =
    InnerDialogPadding.copy(
        top = 0.dp,
        bottom = 0.dp
    )

/**
 * Precondition: a non-null confirmText needs a non-null onConfirm, or composition throws
 * IllegalArgumentException. Passing null for dismissText or confirmText leaves that button out.
 */
@Composable
fun InnerDialog(
    title: String? = null,
    confirmText: String? = null,
    dismissText: String? = "Cancel",
    onConfirm: (() -> Unit)? = null,
    onReject: (() -> Unit)? = null,
    onDismiss: (() -> Unit),
    confirmEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    contentPadding : PaddingValues = Padding(start = InnerDialogPadding.start, end = InnerDialogPadding.end),
    initiallyFocusedButton: DialogInitiallyFocusedButton? = DialogInitiallyFocusedButton.None,
    extraButtons: @Composable (RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // A platform dismiss request runs the same path as the dismiss button, onReject and then
    // onDismiss. Clicks outside the dialog are turned off, so they never close it.
    Dialog(
        onDismissRequest = {
            onReject?.invoke()
            onDismiss()
        },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            scrimColor = IxlavikTheme.colors.innerDialogScrim(),
        )
    ) {
        // IntrinsicSize.Max sizes the surface to its widest child's maximum intrinsic width, so
        // the title and button rows fit the content rather than the window. The caller's modifier
        // is chained after this and can constrain it further.
        Surface(
            modifier = Modifier
                .width(IntrinsicSize.Max)
                .then(modifier),
            shape = IxlavikTheme.dialogShape,
            elevation = 6.dp,
        ) {
            // spacedBy puts gaps only between children that are present, so a missing title leaves
            // no empty space.
            Column(
                modifier = Modifier
                    .padding(top = InnerDialogPadding.top, bottom = InnerDialogPadding.bottom),
                verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger)
            ) {
                if (title != null) {
                    // softWrap false keeps the title on one line; under the intrinsic width above,
                    // a long title widens the whole dialog.
                    SingleLineText(
                        text = title,
                        Modifier.fillMaxWidth().padding(TitlePadding),
                        fontWeight = FontWeight.Bold,
                        softWrap = false
                    )
                }
                // weight with fill = false lets the content shrink when height is limited without
                // forcing it to grow, so the title and buttons keep their natural size.
                Box(
                    modifier = Modifier
                        .padding(contentPadding)
                        .weight(1f, false),
                ) {
                    content()
                }
                Row(
                    Modifier.fillMaxWidth().padding(ButtonPanelPadding),
                    horizontalArrangement = Arrangement.spacedBy(
                        IxlavikTheme.spacing.large,
                        alignment = Alignment.End
                    )
                ) {
                    // The manager is read during composition so the focus effects below can check
                    // the current input mode when they run.
                    val inputModeManager = LocalInputModeManager.current

                    if (dismissText != null) {
                        // remember keeps one requester across recompositions, so the modifier and
                        // the effect refer to the same object.
                        val dismissFocusRequester = remember { FocusRequester() }
                        IxlavikTheme.FlatButtonWithText(
                            text = dismissText,
                            onClick = {
                                onReject?.invoke()
                                onDismiss()
                            },
                            modifier = Modifier.focusRequester(dismissFocusRequester),
                        )
                        if (initiallyFocusedButton == DialogInitiallyFocusedButton.Dismiss) {
                            // LaunchedEffect(Unit) runs once, when the button enters composition.
                            // Focus moves only in keyboard input mode, so pointer users do not see
                            // a preselected button.
                            LaunchedEffect(Unit) {
                                if (inputModeManager.inputMode == InputMode.Keyboard) {
                                    dismissFocusRequester.requestFocus()
                                }
                            }
                        }
                    }

                    // Buttons appear in this order, packed to the end: dismiss, then any extras,
                    // then confirm.
                    extraButtons?.invoke(this)

                    if (confirmText != null) {
                        if (onConfirm == null) {
                            throw IllegalArgumentException("onConfirm callback cannot be null with non-null confirmText")
                        }
                        val confirmFocusRequester = remember { FocusRequester() }
                        // Confirm runs onConfirm and then onDismiss; onReject is not called on
                        // this path. When confirmEnabled is false the button is shown but
                        // disabled.
                        IxlavikTheme.FlatButtonWithText(
                            text = confirmText,
                            onClick = {
                                onConfirm()
                                onDismiss()
                            },
                            modifier = Modifier.focusRequester(confirmFocusRequester),
                            enabled = confirmEnabled
                        )
                        if (initiallyFocusedButton == DialogInitiallyFocusedButton.Confirm) {
                            LaunchedEffect(Unit) {
                                if (inputModeManager.inputMode == InputMode.Keyboard) {
                                    confirmFocusRequester.requestFocus()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Cancel and platform dismiss requests call onReject, if given, before onDismiss. In keyboard mode
 * the confirm button starts focused.
 */
@Composable
fun ConfirmationDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onReject: (() -> Unit)?,
    title: String? = null,
    text: String,
    confirmText: String,
    dismissText: String? = "Cancel"
) {
    InnerDialog(
        title = title,
        confirmText = confirmText,
        dismissText = dismissText,
        onConfirm = onConfirm,
        onReject = onReject,
        onDismiss = onDismiss,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
    ) {
        // SelectionContainer lets the user select and copy the message. The 200 to 400 dp width
        // bound makes long text wrap instead of widening the dialog.
        SelectionContainer {
            Text(
                text,
                modifier = Modifier.widthIn(min = 200.dp, max = 400.dp),
            )
        }
    }
}

/**
 * Shows a single Close button: dismissText is null, and its confirm action is onDismiss. A
 * platform dismiss request calls onDismiss once because onReject is null.
 */
@Composable
fun ErrorDialog(
    onDismiss: () -> Unit,
    title: String? = null,
    text: String,
    focusConfirmButton: Boolean = true,
) {
    // False maps to None, so no button takes initial focus.
    val button =
        if (focusConfirmButton) DialogInitiallyFocusedButton.Confirm else DialogInitiallyFocusedButton.None
    InnerDialog(
        title = title,
        confirmText = "Close",
        dismissText = null,
        onDismiss = onDismiss,
        onConfirm = onDismiss,
        initiallyFocusedButton = button,
    ) {
        SelectionContainer {
            Text(
                text,
                modifier = Modifier.widthIn(min = 200.dp, max = 400.dp),
            )
        }
    }
}

/**
 * Has the same single Close setup as ErrorDialog, and also passes a modifier and extra buttons,
 * which sit to the left of Close.
 */
@Composable
fun InfoDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    text: String,
    focusConfirmButton: Boolean = true,
    extraButtons: @Composable (RowScope.() -> Unit)? = null,
) {
    val button =
        if (focusConfirmButton) DialogInitiallyFocusedButton.Confirm else DialogInitiallyFocusedButton.None
    InnerDialog(
        title = title,
        confirmText = "Close",
        dismissText = null,
        onDismiss = onDismiss,
        onConfirm = onDismiss,
        modifier = modifier,
        initiallyFocusedButton = button,
        extraButtons = extraButtons,
    ) {
        SelectionContainer {
            Text(
                text,
                modifier = Modifier.widthIn(min = 200.dp, max = 400.dp),
            )
        }
    }
}

/**
 * If stopActionText is null there are no buttons at all, and only a platform dismiss request can
 * call onStopAction. Unlike the other wrappers, the message is not selectable.
 */
@Composable
fun ActionInProgressDialog(
    title: String? = null,
    text: String,
    stopActionText: String? = "Cancel",
    onStopAction: () -> Unit
) {
    InnerDialog(
        title = title,
        confirmText = stopActionText,
        dismissText = null,
        onDismiss = onStopAction,
        // The confirm button also dismisses, which stops the action once
        onConfirm = {},
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
    ) {
        Text(
            text,
            modifier = Modifier.widthIn(min = 200.dp, max = 400.dp),
        )
    }
}
