/*
 * Builds the rows of a fit editor grid and the text field used to edit them. SlotRow shows a grid
 * row in one of two modes, picked by a Boolean MutableState that the caller may supply. A
 * double-click or the edit shortcut sets the state to true, and the edited content gets a callback
 * that sets it back to false. Selector is an auto-suggest text field that reports a chosen item
 * through onItemSelected, and reports a cancel on Escape or when its text field loses focus.
 * Outside editing, a context-menu gesture opens a dropdown at the pointer, listing the row's named
 * context actions.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp

import compose.input.ClickCount
import compose.input.KeyShortcut
import compose.input.PhysicalKey
import compose.input.onKeyShortcut
import compose.input.onMousePress
import compose.input.onOpenContextMenuGesture
import compose.utils.Zero
import compose.utils.close
import compose.utils.bringIntoViewWhenFocusedWithMargins
import compose.utils.highlightOnHover
import compose.utils.onLostFocus
import compose.utils.requestFocusWhenMousePressed
import compose.utils.requestFocusWhenSelected
import compose.utils.requestInitialFocus
import compose.widgets.AutoSuggestTextField
import compose.widgets.GridScope
import compose.widgets.GridScope.GridRowScope
import compose.widgets.SuggestionChosenAction

import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditorKeyShortcuts
import ixlavik.ui.fiteditor.MenuItem
import ixlavik.ui.fiteditor.SlotContextAction
import ixlavik.ui.fiteditor.slotRowValidity
import ixlavik.ui.fiteditor.toModifier
import ixlavik.utils.NoMatches

/**
 * Checked in the preview pass in Selector, so Escape cancels editing before the text field sees
 * the key.
 */
private val CancelEditingItem = KeyShortcut(PhysicalKey.escape)

/**
 * Applied to every SlotRow. The context-menu placement subtracts its left and top parts, so
 * changing it also moves where the menu opens.
 */
val SLOT_ROW_PADDING = PaddingValues(
    horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
    vertical = 1.dp,
)
/**
 * Same horizontal edge margin as SLOT_ROW_PADDING, with no vertical padding.
 */
val HORIZONTAL_SLOT_ROW_PADDING = PaddingValues(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin)

/**
 * The field requests focus when first composed. While its text is empty it shows hint as a
 * placeholder. With the default onBeforeItemChosen, every suggestion is accepted.
 */
@Composable
fun <P : Any> Selector(
    modifier: Modifier = Modifier,
    onItemSelected: (P) -> Unit,
    onEditingCancelled: () -> Unit,
    onBeforeItemChosen: ((P) -> Boolean)? = { true },
    autoSuggest: suspend (String) -> List<P>,
    autoSuggestInputTransform: ((String) -> String)? = null,
    autoSuggestItemToString: ((P) -> String)? = { "" },
    onValueChange: ((String) -> Unit)? = null,
    suggestedItemsFooter: (@Composable () -> Unit)? = null,
    suggestedItemContent: @Composable RowScope.(P, String) -> Unit = { item, text ->
        Text(item.toString(), modifier = Modifier.weight(1f))
    },
    autoSuggestHorizontalAnchorPadding: DpRect = DpRect.Zero,
    hint: String,
    selectNextPrimaryRow: () -> Unit,
) {
    // Passed to the BasicTextField below so that loss of focus in the inner field can be observed
    // after the AutoSuggestTextField call.
    val interactionSource = remember { MutableInteractionSource() }

    // Returning true from onKeyEvent marks each unhandled key as consumed, so ancestor handlers
    // such as row or grid shortcuts do not react while the user types.
    AutoSuggestTextField(
        modifier = modifier
            .requestInitialFocus()
            .onKeyShortcut(CancelEditingItem, onPreview = true) { onEditingCancelled() }
            // Consume the remaining key events
            .onKeyEvent { true },
        autoSuggest = autoSuggest,
        autoSuggestItemToString = autoSuggestItemToString,
        onValueChange = onValueChange,
        autoSuggestInputTransform = autoSuggestInputTransform,
        onBeforeItemChosen = onBeforeItemChosen,
        onItemChosen = { item, action ->
            onItemSelected(item)
            if (
                action is SuggestionChosenAction.KeyPressed &&
                action.shortcut == FitEditorKeyShortcuts.ChooseSuggestedValueAndSelectNextRow
            ) {
                // Only the choose-and-select-next-row shortcut moves on. Mouse choices and the
                // plain choose shortcut leave the selection on this row.
                selectNextPrimaryRow()
            }
        },
        onItemChosenShortcut = FitEditorKeyShortcuts.ChooseSuggestedValue,
        anchorPadding = DpRect(
            left = autoSuggestHorizontalAnchorPadding.left,
            top = IxlavikTheme.spacing.xxsmall,
            right = autoSuggestHorizontalAnchorPadding.right,
            bottom = IxlavikTheme.spacing.xxsmall,
        ),
        surroundSuggestionsWithBox = { nullableSuggestions, dropdownMenu ->
            Column {
                // An empty list shows NoMatches. A null list does not match this test and goes to
                // the dropdown branch.
                if (nullableSuggestions?.isEmpty() == true) {
                    NoMatches()
                } else {
                    dropdownMenu(
                        Modifier.heightIn(max = IxlavikTheme.sizes.itemSelectorSuggestionDropdownMaxHeight),
                    )

                    // The footer appears only when there is at least one suggestion, so a null
                    // list gets the dropdown but no footer.
                    if (!nullableSuggestions.isNullOrEmpty()) suggestedItemsFooter?.invoke()
                }
            }
        },
        suggestedItemContent = suggestedItemContent,
        inputFieldContent = { value, onTextValueChange, modifier ->
            val textColor = LocalContentColor.current
            val editedTextStyle = LocalTextStyle.current.copy(color = textColor)
            val placeholderTextStyle = editedTextStyle.copy(
                color = editedTextStyle.color.copy(alpha = 0.60f),
                fontWeight = FontWeight.ExtraLight,
            )

            BasicTextField(
                value = value,
                onValueChange = onTextValueChange,
                modifier = modifier,
                singleLine = true,
                textStyle = editedTextStyle,
                cursorBrush = SolidColor(textColor),
                interactionSource = interactionSource,
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn first in the Box, so the inner text field and
                        // its cursor paint over it. It disappears as soon as one character is
                        // typed.
                        if (value.text.isEmpty()) {
                            Text(hint, style = placeholderTextStyle)
                        }
                        innerTextField()
                    }
                },
            )
        },
    )

    // Focus moving elsewhere, for example a click on another row, cancels the edit in the same way
    // as Escape.
    interactionSource.onLostFocus { onEditingCancelled() }
}

/**
 * The row is editable only when editedRowContent is non-null. Actions whose displayName is null
 * are left out of the menu, but the full contextActions list still reaches toModifier outside
 * editing.
 */
@Composable
fun GridScope.SlotRow(
    modifier: Modifier = Modifier,
    modifierWhenNotEditing: Modifier = Modifier,
    contextActions: List<SlotContextAction> = emptyList(),
    extraContextMenuContent: (@Composable ColumnScope.(() -> Unit) -> Unit)? = null,
    invalidityReason: String? = null,
    isEditingState: MutableState<Boolean> = remember { mutableStateOf(false) },
    editedRowContent: (@Composable GridRowScope.(() -> Unit) -> Unit)?,
    slotContent: @Composable GridRowScope.() -> Unit,
) {
    val contextMenuState = remember { mutableStateOf(DropdownMenuState()) }
    val isEditable = editedRowContent != null
    // Trims separators from both ends and collapses runs of separators. For example, [sep, A, sep,
    // sep, B, sep] becomes [A, sep, sep, B] and then [A, sep, B]. It is recomputed only when the
    // contextActions argument changes.
    val contextMenuActions = remember(contextActions) {
        contextActions
            .filter { it.displayName != null }
            .dropWhile { it == SlotContextAction.separator }
            .dropLastWhile { it == SlotContextAction.separator }
            .let { list ->
                // Collapse consecutive separators
                list.filterIndexed { i, item ->
                    !(i != 0 && item == SlotContextAction.separator && item == list[i - 1])
                }
            }
    }

    // Read once per composition to pick the modifier branches below. Writing the state recomposes
    // the row with the other branches.
    val isEditing = isEditingState.value
    row(
        modifier
            .fillMaxWidth()
            .highlightOnHover()
            .slotRowValidity(invalidityReason)
            .then(
                if (!isEditable || isEditing) Modifier
                else Modifier
                    .onMousePress(clickCount = ClickCount.DOUBLE) { isEditingState.value = true }
                    .onKeyShortcut(FitEditorKeyShortcuts.EditItem) { isEditingState.value = true },
            )
            .then(
                if (isEditing) Modifier
                else {
                    val focusRequester = remember { FocusRequester() }
                    // The vertical margin is half a row height plus xxxsmall, so a focused row
                    // scrolls into view with space around it. For example, a 30dp row and 2dp
                    // spacing give 17dp above and below. While editing, this branch is replaced by
                    // an empty Modifier, which drops the row's focus handling and its action
                    // shortcuts.
                    Modifier
                        .bringIntoViewWhenFocusedWithMargins(
                            PaddingValues(
                                vertical = IxlavikTheme.sizes.fitEditorSlotRowHeight / 2 + IxlavikTheme.spacing.xxxsmall,
                            ),
                        )
                        .focusRequester(focusRequester)
                        .focusable()
                        .requestFocusWhenSelected(focusRequester)
                        .requestFocusWhenMousePressed(focusRequester)
                        .then(contextActions.toModifier())
                        .then(modifierWhenNotEditing)
                },
            )
            .then(
                if (isEditing) Modifier
                else {
                    val layoutDirection = LocalLayoutDirection.current
                    val localDensity = LocalDensity.current
                    Modifier
                        .onOpenContextMenuGesture {
                            // Nothing opens when every action was filtered out, even if
                            // extraContextMenuContent is set.
                            if (contextMenuActions.isNotEmpty()) {
                                // The padding modifier comes after this gesture modifier, so the
                                // gesture reports positions in the row's outer bounds. The menu is
                                // composed inside the padded content. Subtracting the padding
                                // converts between the two: a press at (100, 20) px with 16 px
                                // left and 2 px top padding opens the menu at (84, 18).
                                val leftPadding =
                                    with(localDensity) { SLOT_ROW_PADDING.calculateLeftPadding(layoutDirection).toPx() }
                                val topPadding = with(localDensity) { SLOT_ROW_PADDING.calculateTopPadding().toPx() }
                                contextMenuState.value.status =
                                    DropdownMenuState.Status.Open(it - Offset(leftPadding, topPadding))
                            }
                        }
                },
            )
            .padding(SLOT_ROW_PADDING)
            .height(IxlavikTheme.sizes.fitEditorSlotRowHeight)
    ) {
        if (isEditingState.value) {
            // The lambda handed to the edited content clears the flag, which returns the row to
            // slotContent.
            editedRowContent!!(this) { isEditingState.value = false }
        } else {
            slotContent()
        }

        // Composed in both modes but opened only by the gesture, which is attached only outside
        // editing.
        ContextMenu(contextMenuState.value) {
            val localContextActions = remember { contextMenuActions }
            // Computed once over the whole menu and given to each item, so all items get the same
            // value.
            val hasKeyShortcuts = localContextActions.any { it.shortcuts.isNotEmpty() }

            localContextActions.forEach { contextAction ->
                if (contextAction == SlotContextAction.separator) {
                    MenuSeparator()
                } else {
                    // Clicking an item closes the menu. The close reference is remembered per
                    // DropdownMenuState instance.
                    MenuItem(
                        action = contextAction,
                        anyItemHasKeyShortcut = hasKeyShortcuts,
                        onClick = remember(contextMenuState.value) { contextMenuState.value::close },
                    )
                }
            }

            // Extra content follows the action items and receives the same close callback, so it
            // can dismiss the menu.
            extraContextMenuContent?.invoke(this, remember(contextMenuState.value) { contextMenuState.value::close })
        }
    }
}
