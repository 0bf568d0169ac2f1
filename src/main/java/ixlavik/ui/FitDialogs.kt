/*
 * Provides two dialogs, one to create a new fit and one to edit an existing fit's tags, both built
 * on a shared tag editor. NewFitDialog keeps the ship type, the name and a tag list in local state
 * and hands them to the caller's createNewFit callback through onConfirm, but only once a ship is
 * chosen and the name isn't blank. FitTagEditor turns typed text into tags: a tag is added on
 * Enter or the add icon if it is non-empty and has no whitespace. FitTagList shows the tags and
 * removes them through the same onTagsChanged callback. FitTagEditorDialog sends each changed list
 * to the fit store in a coroutine.
 */
package ixlavik.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.onClick
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.HSpacer
import compose.utils.requestFocusWhenMousePressed
import compose.utils.requestInitialFocus
import compose.widgets.IconButton
import compose.widgets.LazyColumnExt
import compose.widgets.moveSelectionWithKeys
import compose.widgets.rememberPrependPrefixTransformation
import compose.widgets.rememberSingleItemSelectionModel

import eve.data.types.ShipType

import kotlinx.coroutines.launch

import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.tournaments.isShipLegal
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.ItemSelectionTextFieldProvider
import ixlavik.ui.widgets.OutlinedTextField
import ixlavik.ui.widgets.ShipTypeSelectionField
import ixlavik.utils.withIndexRemoved

@Composable
fun NewFitDialog(
    onDismiss: () -> Unit,
    forcedShipType: ShipType? = null,
    initialName: String = "",
    initialTags: List<String> = emptyList(),
    createNewFit: (ShipType, name: String, tags: List<String>) -> Unit,
) {
    // The whole initial name starts selected, so typing replaces it: for "Brawler" the selection
    // is 0..7.
    var fitNameFieldValue by remember {
        mutableStateOf(TextFieldValue(
            text = initialName,
            selection = TextRange(0, initialName.length)
        ))
    }
    var selectedShipType: ShipType? by remember { mutableStateOf(forcedShipType) }
    var tags: List<String> by remember { mutableStateOf(initialTags) }

    // Recomputed whenever the ship type or the name text changes. A name of only spaces keeps it
    // false. Ship legality plays no part, so an illegal ship can still be created.
    val canCreateNewFit by remember {
        derivedStateOf {
            selectedShipType != null && fitNameFieldValue.text.isNotBlank()
        }
    }

    InnerDialog(
        title = "New Fit",
        confirmText = "Create",
        onConfirm = { onConfirm(createNewFit, canCreateNewFit, selectedShipType, fitNameFieldValue, tags) },
        onDismiss = onDismiss,
        confirmEnabled = canCreateNewFit
    ) {
        Column(
            modifier = Modifier.width(280.dp),
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)
        ) {
            // Two requesters let the initial focus and the picked suggestion move focus between
            // the ship field and the name field.
            val fitNameFocusRequester = remember { FocusRequester() }
            val shipTypeFocusRequester = remember { FocusRequester() }

            val itemSelectionProvider = ItemSelectionTextFieldProvider.OutlinedTextField(label = { Text("Ship Type") })
            ShipTypeSelectionField(
                modifier = Modifier.fillMaxWidth().focusRequester(shipTypeFocusRequester),
                readOnly = forcedShipType != null,
                initialShipType = forcedShipType,
                onShipTypeSelected = { selectedShipType = it },
                onSuggestedShipTypeSelected = { fitNameFocusRequester.requestFocus() },
                textFieldProvider = itemSelectionProvider
            )

            IxlavikTheme.OutlinedTextField(
                value = fitNameFieldValue,
                onValueChange = { fitNameFieldValue = it },
                modifier = Modifier
                    .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) {
                        // Enter in the name field confirms and also closes the dialog itself. The
                        // Create button instead goes through InnerDialog's onConfirm.
                        if (canCreateNewFit) {
                            onConfirm(createNewFit, canCreateNewFit, selectedShipType, fitNameFieldValue, tags)
                            onDismiss()
                        }
                    }
                    .fillMaxWidth()
                    .focusRequester(fitNameFocusRequester),
                label = { Text("Fit Name") },
                singleLine = true
            )

            LaunchedEffect(Unit) {
                // The field the user still has to fill gets focus. A forced ship type makes the
                // ship field read-only, so focus goes to the name.
                if (forcedShipType == null) {
                    shipTypeFocusRequester.requestFocus()
                } else {
                    fitNameFocusRequester.requestFocus()
                }
            }

            // Only a warning is shown for a ship the active tournament rules reject. The dialog
            // still lets it be created.
            selectedShipType?.let { shipType ->
                if (!IxlavikContext.tournaments.activeRules.isShipLegal(shipType)) {
                    val tournament = IxlavikContext.tournaments.activeTournamentDescriptor!!
                    Text(
                        text = "${shipType.name} is illegal in ${tournament.shortName}",
                        style = LocalTextStyle.current.copy(color = IxlavikTheme.colors.base().errorContent),
                    )
                }
            }
            // requestFocus is false so the editor doesn't take focus away from the field chosen by
            // the LaunchedEffect above.
            FitTagEditor(
                tags = tags,
                requestFocus = false,
                addTagLabel = "Fit Tag (optional)",
                onTagsChanged = { tags = it },
                modifier = Modifier.fillMaxWidth().height(180.dp)
            )
        }
    }
}

/**
 * Rechecks both conditions so that neither confirm path can call createNewFit without a ship type
 * or with a blank name. Otherwise it does nothing. The name is passed untrimmed.
 */
private fun onConfirm(
    createNewFit: (ShipType, String, List<String>) -> Unit,
    canCreateNewFit: Boolean,
    selectedShipType: ShipType?,
    fitNameFieldValue: TextFieldValue,
    tags: List<String>,
) {
    if (!canCreateNewFit) return

    val shipType = selectedShipType ?: return
    createNewFit(shipType, fitNameFieldValue.text, tags)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FitTagEditor(
    tags: List<String>,
    addTagLabel: String,
    onTagsChanged: (List<String>) -> Unit,
    requestFocus: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Held as a MutableState rather than a delegated var so addInputTextAsTag can read and clear
    // it.
    val inputText = remember { mutableStateOf("") }
    Column(
        modifier = modifier.sizeIn(
            minWidth = 120.dp,
            minHeight = 100.dp
        ),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
    ) {
        // Shows the tag with a leading '#' while it is being edited
        val hashTagTransformation = rememberPrependPrefixTransformation(
            prefix = { "#" }
        )
        // Padding below the tag field, separating it from the list.
        val tagTextFieldOffset = 8.dp

        val tagTextFieldInteractionSource = remember { MutableInteractionSource() }
        // The focus state decides below whether the '#' prefix is drawn.
        val tagTextFieldFocused by tagTextFieldInteractionSource.collectIsFocusedAsState()
        IxlavikTheme.OutlinedTextField(
            modifier = Modifier.fillMaxWidth()
                .padding(bottom = tagTextFieldOffset)
                .then(if (requestFocus) Modifier.requestInitialFocus() else Modifier)
                .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) {
                    // Enter adds the tag using the same checks as the add icon, so invalid or
                    // empty input is ignored.
                    addInputTextAsTag(onTagsChanged, tags, inputText)
                },
            value = inputText.value,
            onValueChange = { inputText.value = it },
            isError = !isInputTagValid(inputText),
            label = { Text(addTagLabel) },
            trailingIcon = {
                val enabled = inputText.value.isNotEmpty() && isInputTagValid(inputText)
                Icons.AddTag(
                    Modifier
                        .onClick(enabled = enabled) { addInputTextAsTag(onTagsChanged, tags, inputText) }
                        .then(if (enabled) Modifier.tooltip("Add #${inputText.value}") else Modifier)
                        .pointerHoverIcon(PointerIcon.Default)
                        .textFieldTrailingIconPadding()
                )
            },
            singleLine = true,
            visualTransformation = if (tagTextFieldFocused) {
                // While focused, "pvp" is displayed as "#pvp". Unfocused, the raw text is shown.
                hashTagTransformation
            } else {
                VisualTransformation.None
            },
            interactionSource = tagTextFieldInteractionSource
        )

        // Fit tag list
        FitTagList(
            tags = tags,
            onTagsChanged = onTagsChanged,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
    }
}

@Composable
private fun FitTagList(
    tags: List<String>,
    onTagsChanged: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()

    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (tags.isEmpty()) {
            // An empty list shows a centred placeholder and creates no selection model or scroll
            // effect.
            Text("No tags specified", Modifier.align(Alignment.Center))
        } else {
            // The selection model covers exactly the current indices, so a removal changes the
            // range it selects within.
            val selection = rememberSingleItemSelectionModel(indices = tags.indices)
            val interactionSource = remember { MutableInteractionSource() }
            LazyColumnExt(
                modifier = Modifier
                    .fillMaxSize()
                    .roundedFocusBorder(interactionSource)
                    .requestFocusWhenMousePressed(interactionSource = interactionSource)
                    .moveSelectionWithKeys(selection)
                    .onKeyShortcut(KeyShortcut.deleteItem) {
                        // The delete shortcut removes the selected tag. Nothing happens if no row
                        // is selected.
                        selection.selectedIndex?.let { index ->
                            onTagsChanged(tags.withIndexRemoved(index))
                        }
                    },
                state = listState,
                selectionModel = selection,
                showScrollShadow = true,
            ) {
                items(tags.size) { index ->
                    val tag = tags[index]
                    // Duplicate tags are not rejected when added, so the index is part of the key
                    // to keep two identical tags distinct.
                    key(tag, index) {
                        FitTag(tag) { onTagsChanged(tags.withIndexRemoved(index)) }
                    }
                }
            }
            // Scroll to the newest tag when the number of tags changes
            LaunchedEffect(tags.size) {
                // Only reached when the list is non-empty, so the index is at least 0. The effect
                // runs on first display and again after each add or remove.
                listState.animateScrollToItem(tags.size - 1)
            }
        }
    }
}

@Composable
private fun FitTag(
    text: String,
    onDelete: () -> Unit,
) {
    // The end padding is reduced by the icon's own padding so the icon's edge lines up with the
    // large spacing. For example, large minus xxsmall, plus xxsmall around the icon, gives large.
    val iconPadding = IxlavikTheme.spacing.xxsmall
    Row(
        modifier = Modifier.padding(
            start = IxlavikTheme.spacing.large,
            top = 0.dp,
            end = IxlavikTheme.spacing.large - iconPadding,
            bottom = 0.dp
        ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the text take all width left by the delete button and cut long tags
        // with an ellipsis.
        Text(
            modifier = Modifier.weight(1f).padding(vertical = IxlavikTheme.spacing.small),
            text = "#$text",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        HSpacer(IxlavikTheme.spacing.medium)

        IconButton(
            onClick = onDelete,
        ) {
            Icons.Delete(
                modifier = Modifier.tooltip("Remove #$text").padding(iconPadding).size(16.dp)
            )
        }
    }
}

@Composable
fun FitTagEditorDialog(
    fitHandle: FitHandle,
    onDismiss: () -> Unit,
) {
    // With no stored fit, nothing is shown at all.
    val fit = fitHandle.storedFit ?: return
    // Used only for the short ship name in the title.
    val shipType = IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
    val scope = rememberCoroutineScope()
    InnerDialog(
        title = "${fitHandle.name} (${shipType.shortName()})",
        confirmText = "Close",
        dismissText = null,
        onConfirm = onDismiss,
        onDismiss = onDismiss
    ) {
        // Tags are read from the stored fit on each composition. The editor keeps no copy, so the
        // list shown updates only when the stored fit does.
        FitTagEditor(
            tags = fit.tags,
            addTagLabel = "Add Tag",
            onTagsChanged = { tags ->
                scope.launch {
                    // Launched in the dialog's remembered scope, so the update is cancelled if the
                    // dialog leaves composition first.
                    IxlavikContext.fits.setTags(fitHandle, tags)
                }
            },
            requestFocus = true,
            modifier = Modifier.size(240.dp, 200.dp)
        )
    }
}

/**
 * Empty text passes this check, so an empty field doesn't show an error. Emptiness is checked
 * separately where tags are added. "pvp" passes, while "pvp fleet" fails.
 */
private fun isInputTagValid(inputText: MutableState<String>) = inputText.value.none(Char::isWhitespace)

private fun addInputTextAsTag(
    onTagsChanged: (List<String>) -> Unit,
    tags: List<String>,
    inputText: MutableState<String>
) {
    // Appends at the end of the list, so the newest tag is last, which is where FitTagList
    // scrolls.
    if (inputText.value.isNotEmpty() && isInputTagValid(inputText)) {
        onTagsChanged(tags + inputText.value)
        // Cleared only after a successful add, so rejected input stays in the field for
        // correction.
        inputText.value = ""
    }
}
