/*
 * Shows a tournament's compositions as a searchable list that works with the keyboard, and runs
 * the actions on them through the tournament's methods. The visible list is the tournament's
 * compositions filtered by the search text. Each change in that list builds a new list state, and
 * its selection model decides the chosen composition. That choice is mirrored in a local variable
 * and reported through setComposition. Renaming is held in the list state and swaps a row's text
 * for an inline editor. Paste and file import run in a coroutine, add to the tournament, then
 * select the result and clear the search so it shows.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.asAwtTransferable
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import compose.input.KeyShortcut
import compose.input.PhysicalKey
import compose.input.onKeyShortcut
import compose.input.onOpenContextMenuGesture
import compose.utils.SingleLineText
import compose.utils.requestFocusWhenMousePressed
import compose.utils.requestInitialFocus
import compose.widgets.LazyColumnExt
import compose.widgets.LocalSnackbarHostState
import compose.widgets.moveSelectionWithKeys
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.name
import java.awt.datatransfer.DataFlavor
import kotlinx.coroutines.launch
import ixlavik.tournaments.Composition
import ixlavik.tournaments.StoredComposition
import ixlavik.tournaments.Tournament
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField
import ixlavik.ui.widgets.IconMenuButton
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.MenuSeparator
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.RaisedButtonWithText
import ixlavik.utils.showFileReadPicker

/**
 * F2 starts renaming the composition selected in the list.
 */
private val RenameKeyShortcut = KeyShortcut(PhysicalKey(Key.F2))

/**
 * The list of the tournament's compositions, with the actions on them: add, import from an XML
 * file, paste, and on each composition copy, export, move, rename, duplicate and delete. The
 * selected composition is passed to [setComposition]; Enter moves the focus to the editor.
 */
@Composable
fun CompositionsPanel(tournament: Tournament, setComposition: (Composition?) -> Unit, requestEditorFocus: () -> Unit) {
    // The search text is trimmed and then matched without case against names, so " rif " finds
    // "Rifter Gang"; a blank query keeps every composition.
    var query by remember { mutableStateOf("") }
    val compositions = tournament.compositions.filter { it.name.contains(query.trim(), ignoreCase = true) }
    val lazyListState = rememberLazyListState()
    // The remember keys compare the filtered list by contents, so a new state is built only when
    // the matching compositions or their order change. The one lazy list state is passed in each
    // time, so scrolling survives rebuilds, and whether the query is blank is captured here for
    // the move items.
    val state = remember(tournament, compositions) {
        CompositionsListState(tournament, compositions, lazyListState, query.isBlank())
    }
    val selectionModel = state.selectionModel
    val coroutineScope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val snackbarHostState = LocalSnackbarHostState.current
    val dialogs = LocalStandardDialogs.current
    val compositionExporter = rememberCompositionExporter()
    val listFocusRequester = remember { FocusRequester() }
    val label = tournament.compositionLabel()
    val capitalizedLabel = tournament.compositionLabel(capitalized = true)

    // The list is a new one after each change; it keeps the selected composition, if still there
    var selectedComposition by remember { mutableStateOf<Composition?>(null) }
    // On each new state the previous choice is first restored in the fresh selection model. After
    // that, every selection change is forwarded, except a null while the chosen composition is
    // still listed, which the rebuild itself can cause. A null while it is filtered out does clear
    // it.
    LaunchedEffect(state) {
        selectedComposition?.let(selectionModel::selectItem)
        snapshotFlow { selectionModel.selectedItem() }.collect {
            if (it != null || selectedComposition !in compositions) {
                selectedComposition = it
                setComposition(it)
            }
        }
    }
    // Rerun both when the choice changes and when its deleted flag flips, so a deletion by any
    // path reaches clearSelectionIfDeleted.
    LaunchedEffect(selectedComposition, selectedComposition?.deleted) {
        selectedComposition.clearSelectionIfDeleted(setComposition)
    }

    // Clearing the query puts the composition back in the filtered list, and the LaunchedEffect on
    // the next state then selects it in the model.
    fun select(composition: Composition) {
        query = ""
        selectedComposition = composition
        setComposition(composition)
    }

    // Takes the first name free among all the tournament's compositions, not just the filtered
    // ones: if "New X" and "New X 2" are taken, "New X 3" is used.
    fun addNew() {
        val name = "New $capitalizedLabel".let { base ->
            generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base $it" }.first { name -> tournament.compositions.none { it.name == name } }
        }
        select(tournament.addComposition(StoredComposition(name = name, ships = emptyList(), note = "")))
    }

    // Nothing is removed unless the dialog is confirmed.
    fun delete(composition: Composition) {
        dialogs.showConfirmDialog(
            text = "Delete $label \"${composition.name}\"?",
            confirmText = "Delete",
            onConfirm = { tournament.deleteCompositions(listOf(composition)) },
        )
    }

    // Works on indices in the tournament's full list. A composition that is not found (index -1)
    // or a target past either end is ignored, so moving the first one up does nothing.
    fun move(composition: Composition, by: Int) {
        val index = tournament.compositions.indexOf(composition)
        val target = index + by
        if (index < 0 || target !in tournament.compositions.indices) return
        tournament.moveComposition(index, target)
    }

    // Either no usable clipboard text or a null from parsing it with the tournament's eve data
    // ends in the same snackbar.
    fun paste() = coroutineScope.launch {
        val stored = clipboard.plainText()?.let {
            with(tournament.eveData) { compositionFromClipboardText(it, tournament) }
        }
        if (stored == null) {
            snackbarHostState.showSnackbar("The clipboard holds no $label")
        } else {
            select(tournament.addComposition(stored))
        }
    }

    // Cancelling the picker ends quietly. Any exception from reading or parsing shows an error
    // dialog with the file name and selects nothing.
    fun importFromFile() = coroutineScope.launch {
        val file = showFileReadPicker("Select XML $label file", extensions = setOf("xml")) ?: return@launch
        val composition = try {
            importCompositionFromXml(tournament, file)
        } catch (e: Exception) {
            dialogs.showErrorDialog("Failed to import ${file.name}: ${e.message}")
            return@launch
        }
        select(composition)
        snackbarHostState.showSnackbar("Imported \"${composition.name}\"")
    }

    // A row with the add button and its menu, the search field, and the list filling the remaining
    // height.
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin)) {
            IxlavikTheme.RaisedButtonWithText(
                text = "New $capitalizedLabel",
                modifier = Modifier.weight(1f),
                onClick = ::addNew,
            )
            IconMenuButton(contentDescription = "Add $capitalizedLabel") { onDismiss ->
                MenuItem(
                    text = "Import from XML File…",
                    icon = ComposableSingletonsCompositionsPanel.importFromFileIcon,
                    onCloseMenu = onDismiss,
                    action = { importFromFile() },
                )
                MenuItem(
                    text = "Paste from Clipboard",
                    icon = ComposableSingletonsCompositionsPanel.pasteIcon,
                    onCloseMenu = onDismiss,
                    action = { paste() },
                )
            }
        }
        SearchField(
            searchText = query,
            label = "Search",
            modifier = Modifier.fillMaxWidth().padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
            onSetText = { query = it },
        )
        // The list takes focus when pressed with the mouse, so its key shortcuts and arrow-key
        // selection work.
        LazyColumnExt(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = IxlavikTheme.spacing.small)
                .focusRequester(listFocusRequester)
                .requestFocusWhenMousePressed(listFocusRequester)
                .focusable()
                .moveSelectionWithKeys(selectionModel)
                .onKeyShortcut(KeyShortcut.anyEnter()) {
                    // Enter and Delete are ignored while a name is being edited, so they don't act
                    // on the list during a rename.
                    if (state.compositionBeingRenamed == null) requestEditorFocus()
                }
                .onKeyShortcut(RenameKeyShortcut) { state.compositionBeingRenamed = selectionModel.selectedItem() }
                .onKeyShortcut(KeyShortcut.deleteItem) {
                    if (state.compositionBeingRenamed == null) selectionModel.selectedItem()?.let(::delete)
                },
            state = state.lazyListState,
            selectionModel = selectionModel,
        ) {
            // Rows are keyed by composition id, so row state such as an open menu stays with its
            // composition when the list changes.
            items(state.compositions.size, key = { state.compositions[it].id }) { index ->
                val composition = state.compositions[index]
                var showMenu by remember { mutableStateOf(false) }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .onOpenContextMenuGesture { showMenu = true }
                        .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin, vertical = IxlavikTheme.spacing.xsmall)
                ) {
                    if (state.compositionBeingRenamed == composition) {
                        // A cancelled (null) or blank name leaves the old name; any other is
                        // trimmed. Focus goes back to the list so its shortcuts work again.
                        CompositionNameEditor(
                            name = composition.name,
                            onDone = { name ->
                                if (name != null && name.isNotBlank()) composition.name = name.trim()
                                state.compositionBeingRenamed = null
                                listFocusRequester.requestFocus()
                            },
                        )
                    } else {
                        SingleLineText(composition.name)
                    }
                    // Opened by the row's context-menu gesture; every item closes it through
                    // close.
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        val close = { showMenu = false }
                        MenuItem("Copy", icon = ComposableSingletonsCompositionsPanel.copyIcon, onCloseMenu = close) {
                            compositionExporter.copyToClipboard(composition)
                        }
                        MenuItem("Copy with Options…", icon = ComposableSingletonsCompositionsPanel.copyWithOptionsIcon, onCloseMenu = close) {
                            compositionExporter.copyToClipboardWithOptions(composition)
                        }
                        MenuItem("Export to XML File…", icon = ComposableSingletonsCompositionsPanel.shareIcon, onCloseMenu = close) {
                            compositionExporter.exportToXml(composition)
                        }
                        MenuSeparator()
                        // The row index is a position in the filtered list, while move works on
                        // the full list; the two match only when the query is blank.
                        MenuItem("Move Up", enabled = state.isQueryEmpty && index > 0, icon = ComposableSingletonsCompositionsPanel.moveUpIcon, onCloseMenu = close) {
                            move(composition, -1)
                        }
                        MenuItem("Move Down", enabled = state.isQueryEmpty && index < state.compositions.lastIndex, icon = ComposableSingletonsCompositionsPanel.moveDownIcon, onCloseMenu = close) {
                            move(composition, 1)
                        }
                        MenuSeparator()
                        MenuItem("Rename", icon = ComposableSingletonsCompositionsPanel.editIcon, onCloseMenu = close) {
                            state.compositionBeingRenamed = composition
                        }
                        MenuItem("Duplicate", icon = ComposableSingletonsCompositionsPanel.duplicateIcon, onCloseMenu = close) {
                            // The copy is named "<name> copy" with no check for a taken name, and
                            // is then selected.
                            select(tournament.duplicateComposition(composition, "${composition.name} copy"))
                        }
                        MenuItem("Delete", icon = ComposableSingletonsCompositionsPanel.deleteIcon, onCloseMenu = close) {
                            delete(composition)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A field for the composition's new name; Enter keeps it, Escape (passing null) drops it.
 */
@Composable
private fun CompositionNameEditor(name: String, onDone: (String?) -> Unit) {
    // Starts with the whole name selected, so typing replaces it.
    var value by remember { mutableStateOf(TextFieldValue(name, TextRange(0, name.length))) }
    IxlavikTheme.TextField(
        value = value,
        onValueChange = { value = it },
        modifier = Modifier
            .fillMaxWidth()
            .requestInitialFocus()
            .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) { onDone(value.text) }
            .onKeyShortcut(KeyShortcut.esc, onPreview = true) { onDone(null) },
        singleLine = true,
    )
}

/**
 * The plain text on the clipboard, if any.
 */
@OptIn(ExperimentalComposeUiApi::class)
private suspend fun Clipboard.plainText(): String? {
    // Gives null when the clipboard is empty or holds no string flavor; the safe cast covers a
    // non-string result.
    val transferable = getClipEntry()?.asAwtTransferable ?: return null
    if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) return null
    return transferable.getTransferData(DataFlavor.stringFlavor) as? String
}
