/*
 * Draws the main window's fit list panel. A search field with pinnable searches feeds
 * rememberShownFits, whose result drives a keyboard-navigable lazy list whose selection follows
 * the fit the window shows. Per-fit actions, from key shortcuts or from each row's context menu,
 * go through one FitActions object. That object either opens fits directly or sets the fit for a
 * dialog, which its Dialogs function then shows. The buttons below create new fits, import from a
 * database file, an XML file or the clipboard, and export to XML; long work runs in coroutine
 * scopes that outlive the dialogs.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.input.onMousePress
import compose.input.onOpenContextMenuGesture
import compose.utils.HSpacer
import compose.utils.SingleLineText
import compose.utils.requestInitialFocus
import compose.widgets.IconButton
import compose.widgets.LazyColumnExt
import compose.widgets.LocalSnackbarHostState
import compose.widgets.moveSelectionWithKeys
import compose.widgets.rememberSingleItemSelectionModel
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.parent
import io.github.vinceglb.filekit.path
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fits.FitHandle
import ixlavik.formats.FitsImportResult
import ixlavik.storage.StoredFit
import ixlavik.storage.produceDuplicateFitDetector
import ixlavik.ui.widgets.CloseableChip
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.MenuButton
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.CheckboxedRow
import ixlavik.utils.showFileReadPicker

private val FitListWidth = 330.dp

private typealias Singletons = ComposableSingletonsFitList

/**
 * The left panel of the main window: the search field with its pinned searches, the list of fits
 * (the one shown in the main window selected) and the new fit, import and export buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FitList(
    fitOpener: WindowFitOpener,
    displayedFitHandle: FitHandle?,
    modifier: Modifier = Modifier,
) {
    // Pinned searches live in the settings, while the search text is local state that resets when
    // FitList leaves the composition.
    val settings = IxlavikContext.settings
    var searchText by remember { mutableStateOf("") }
    Column(modifier.width(FitListWidth)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = IxlavikTheme.spacing.horizontalEdgeMargin,
                    end = IxlavikTheme.spacing.xsmall,
                    top = IxlavikTheme.spacing.verticalEdgeMargin,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SearchField(
                searchText = searchText,
                label = "Search fits",
                modifier = Modifier.weight(1f).testTag(FitListTestTags.SearchField),
                focusRequester = Modifier.requestInitialFocus(),
                onSetText = { searchText = it },
            )
            // A search can be pinned only when it has a word and its trimmed text isn't pinned
            // yet: with "abc" pinned, "  abc " can't be pinned again.
            val canPin = searchText.isNotBlank() && (searchText.trim() !in settings.pinnedFitSearches)
            // The button stays in place when pinning isn't possible; its click then does nothing,
            // and it has no tooltip.
            IconButton(
                onClick = { if (canPin) settings.pinnedFitSearches += searchText.trim() },
                modifier = if (canPin) Modifier.tooltip("Pin this search") else Modifier,
            ) {
                Singletons.pinIcon()
            }
        }
        if (settings.pinnedFitSearches.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
                verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall),
            ) {
                // Clicking a chip replaces the search text with the pinned search; closing it
                // removes the pin from the settings.
                for (pinnedSearch in settings.pinnedFitSearches) {
                    CloseableChip(
                        text = pinnedSearch,
                        onClick = { searchText = pinnedSearch },
                        onClose = { settings.pinnedFitSearches -= pinnedSearch },
                    )
                }
            }
        }

        // Takes the remaining height by weight, leaving the search row, the chips and the buttons
        // at their natural size.
        FitListItems(
            searchText = searchText,
            fitOpener = fitOpener,
            displayedFitHandle = displayedFitHandle,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(top = IxlavikTheme.spacing.small),
        )

        FitListButtons(
            fitOpener = fitOpener,
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
                vertical = IxlavikTheme.spacing.verticalEdgeMargin,
            )
        )
    }
}

/**
 * Tags that UI tests use to find the search field, the list and each fit's row; a row's tag embeds
 * its fitId.
 */
object FitListTestTags {
    const val SearchField = "FitList.SearchField"
    const val List = "FitList.List"
    fun item(fitHandle: FitHandle) = "FitList.Item.${fitHandle.fitId}"
}

/**
 * The fits matching [searchText] (all of them, by name, when it has no word).
 */
@Composable
private fun rememberShownFits(searchText: String): List<FitHandle> {
    val fits = IxlavikContext.fits
    val handlesKey = fits.handlesKey
    // The sorted list of all fits is recomputed only when handlesKey changes, and is ordered by
    // lowercase name.
    val allFits = remember(handlesKey) { fits.handles.sortedBy { it.name.lowercase() } }
    // Queries again whenever the text or the set of fits changes; the state is not reset on new
    // keys, so the previous results stay shown until the new query assigns its value.
    val searchResults by produceState<List<FitHandle>?>(null, searchText, handlesKey) {
        value = IxlavikContext.fitSearch.query(searchText)
    }
    // A blank search always shows every fit; otherwise every fit is shown only while no results
    // are held.
    return if (searchText.isBlank()) allFits else searchResults ?: allFits
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun FitListItems(
    searchText: String,
    fitOpener: WindowFitOpener,
    displayedFitHandle: FitHandle?,
    modifier: Modifier,
) {
    val shownFits = rememberShownFits(searchText)
    // The selection model works over the shown fits, so arrow keys move within the filtered list.
    val selectionModel = rememberSingleItemSelectionModel(shownFits)
    // Keeps the selection on the fit the window shows, and clears it when none is shown; the
    // effect runs again when either of them changes.
    LaunchedEffect(selectionModel, displayedFitHandle) {
        if (displayedFitHandle != null) selectionModel.selectItem(displayedFitHandle) else selectionModel.clearSelection()
    }
    val actions = rememberFitActions(fitOpener)
    Box(modifier) {
        // The message tells an empty store apart from a search with no match; the empty list is
        // still composed over it.
        if (shownFits.isEmpty()) {
            Text(
                text = if (IxlavikContext.fits.handles.isEmpty()) "No fits yet" else "No matching fits",
                modifier = Modifier.align(Alignment.Center),
            )
        }
        // Enter opens the selected fit, the delete shortcut asks for confirmation, and the copy
        // shortcut copies it; with nothing selected, each does nothing.
        LazyColumnExt(
            modifier = Modifier
                .fillMaxSize()
                .testTag(FitListTestTags.List)
                .moveSelectionWithKeys(selectionModel)
                .onKeyShortcut(KeyShortcut.anyEnter()) {
                    selectionModel.selectedItem()?.let(fitOpener::openFitInCurrentWindow)
                }
                .onKeyShortcut(KeyShortcut.deleteItem) {
                    selectionModel.selectedItem()?.let(actions::delete)
                }
                .onKeyShortcut(FitWindowKeyShortcuts.CopyFitToClipboard) {
                    selectionModel.selectedItem()?.let(actions::copy)
                },
            state = rememberLazyListState(),
            selectionModel = selectionModel,
            showScrollShadow = true,
        ) {
            // Rows are keyed by fitId, so a row keeps its state while the filtered list changes
            // around it.
            items(shownFits.size, key = { shownFits[it].fitId }) { index ->
                FitListRow(shownFits[index], actions)
            }
        }
    }
    // The dialogs sit outside the Box and appear when a FitActions field is set, whether from a
    // shortcut or from a context menu.
    actions.Dialogs()
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun FitListRow(fitHandle: FitHandle, actions: FitActions) {
    // A handle without a stored fit draws no row at all.
    val storedFit = fitHandle.storedFit ?: return
    val shipType = IxlavikContext.eveData.shipTypeOrNull(storedFit.shipTypeId)
    val contextMenuState = remember { DropdownMenuState() }
    Box(
        Modifier
            .fillMaxWidth()
            .testTag(FitListTestTags.item(fitHandle))
            .onOpenContextMenuGesture { contextMenuState.status = DropdownMenuState.Status.Open(it) }
            .onMousePress { actions.open(fitHandle) }
            .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin, vertical = IxlavikTheme.spacing.xxsmall)
    ) {
        Column {
            SingleLineText(storedFit.name)
            // The ship name, when the game data knows the type, then each tag with a hash, joined
            // by two spaces: ship Abc with tags pvp and solo gives "Abc  #pvp  #solo".
            val details = listOfNotNull(shipType?.name) + storedFit.tags.map { "#$it" }
            SingleLineText(details.joinToString("  "), style = IxlavikTheme.textStyles.caption)
        }
        ContextMenu(contextMenuState) {
            // Every item closes the menu through this, by setting the status to Closed.
            val onCloseMenu = { contextMenuState.status = DropdownMenuState.Status.Closed }
            @Composable
            fun item(text: String, icon: @Composable () -> Unit, keyShortcut: KeyShortcut? = null, action: () -> Unit) {
                MenuItem(
                    text = text,
                    icon = icon,
                    displayedKeyShortcut = keyShortcut,
                    reserveSpaceForKeyShortcut = true,
                    keyShortcutDescriptorWidth = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium,
                    onCloseMenu = onCloseMenu,
                    action = action,
                )
            }
            // Only copy and delete display a shortcut, and these are the shortcuts the list itself
            // handles.
            item("Open in New Window", Singletons.openInNewWindowIcon) { actions.openInNewWindow(fitHandle) }
            item("Ship Info", Singletons.shipInfoIcon) { actions.showInfo(fitHandle) }
            item("Copy to Clipboard", Singletons.copyIcon, FitWindowKeyShortcuts.CopyFitToClipboard) { actions.copy(fitHandle) }
            item("Copy with Options…", Singletons.copyWithOptionsIcon) { actions.copyWithOptions(fitHandle) }
            item("Rename…", Singletons.renameIcon) { actions.rename(fitHandle) }
            item("Edit Tags…", Singletons.editTagsIcon) { actions.editTags(fitHandle) }
            item("Duplicate…", Singletons.duplicateIcon) { actions.duplicate(fitHandle) }
            item("Delete", Singletons.deleteIcon, KeyShortcut.deleteItem) { actions.delete(fitHandle) }
        }
    }
}

/**
 * The actions on one fit of the list; those that need a dialog set the fit it shows.
 */
private class FitActions(
    private val fitOpener: WindowFitOpener,
    private val clipboard: androidx.compose.ui.platform.Clipboard,
    private val confirmDelete: (FitHandle) -> Unit,
) {
    /**
     * Each nullable field holds the fit whose dialog is open: Dialogs shows a dialog while its
     * field is non-null, and dismissing the dialog sets the field back to null. Because the fields
     * are snapshot state, setting one from a menu recomposes Dialogs.
     */
    var infoFit: FitHandle? by mutableStateOf(null)
    var copyWithOptionsFit: FitHandle? by mutableStateOf(null)
    var renamedFit: FitHandle? by mutableStateOf(null)
    var tagsEditedFit: FitHandle? by mutableStateOf(null)
    var duplicatedFit: FitHandle? by mutableStateOf(null)

    fun open(fitHandle: FitHandle) = fitOpener.openFitInCurrentWindow(fitHandle)
    fun openInNewWindow(fitHandle: FitHandle) = fitOpener.openFitInSecondaryWindow(fitHandle)
    fun showInfo(fitHandle: FitHandle) { infoFit = fitHandle }
    /**
     * Copying uses the default export options at once, with no dialog.
     */
    fun copy(fitHandle: FitHandle) = copyFitToClipboard(clipboard, fitHandle, getDefaultFitExportOptions())
    fun copyWithOptions(fitHandle: FitHandle) { copyWithOptionsFit = fitHandle }
    fun rename(fitHandle: FitHandle) { renamedFit = fitHandle }
    fun editTags(fitHandle: FitHandle) { tagsEditedFit = fitHandle }
    fun duplicate(fitHandle: FitHandle) { duplicatedFit = fitHandle }
    /**
     * Deletion only runs the confirmation callback given by rememberFitActions.
     */
    fun delete(fitHandle: FitHandle) = confirmDelete(fitHandle)

    @Composable
    fun Dialogs() {
        // This scope belongs to the Dialogs call, which stays composed with the list, so renaming
        // or duplicating isn't cancelled when its dialog closes.
        val scope = rememberCoroutineScope()
        infoFit?.let { fitHandle ->
            FitShipInfoDialog(fitHandle, onDismiss = { infoFit = null })
        }
        copyWithOptionsFit?.let { fitHandle ->
            FitExportOptionsDialog(
                onDismiss = { copyWithOptionsFit = null },
                onConfirm = { copyFitToClipboard(clipboard, fitHandle, it) }
            )
        }
        renamedFit?.let { fitHandle ->
            FitNameDialog(
                title = "Rename Fit",
                confirmText = "Rename",
                initialName = fitHandle.name,
                onConfirm = { scope.launch { setFitName(fitHandle, it) } },
                onDismiss = { renamedFit = null },
            )
        }
        tagsEditedFit?.let { fitHandle ->
            FitTagEditorDialog(fitHandle, onDismiss = { tagsEditedFit = null })
        }
        duplicatedFit?.let { fitHandle ->
            FitNameDialog(
                title = "Duplicate Fit",
                confirmText = "Duplicate",
                initialName = "${fitHandle.name} copy",
                onConfirm = {
                    scope.launch {
                        // The copy, under the name the user confirmed, is opened in the current
                        // window in place of the shown fit.
                        fitOpener.openFitInCurrentWindow(IxlavikContext.fits.duplicate(fitHandle, it))
                    }
                },
                onDismiss = { duplicatedFit = null },
            )
        }
    }
}

@Composable
private fun rememberFitActions(fitOpener: WindowFitOpener): FitActions {
    val clipboard = LocalClipboard.current
    val dialogs = LocalStandardDialogs.current
    val scope = rememberCoroutineScope()
    // One FitActions per opener, clipboard and dialogs; a new one starts with no dialog open.
    return remember(fitOpener, clipboard, dialogs) {
        // The delete callback asks for confirmation and deletes in this scope only once the user
        // confirms.
        FitActions(fitOpener, clipboard) { fitHandle ->
            dialogs.showConfirmDialog(
                text = "Delete fit \"${fitHandle.name}\"?",
                confirmText = "Delete",
                onConfirm = { scope.launch { deleteFits(listOf(fitHandle)) } },
            )
        }
    }
}

/**
 * Asks for a fit name; [onConfirm] gets the name (never blank).
 */
@Composable
fun FitNameDialog(
    title: String,
    confirmText: String,
    initialName: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The initial name starts fully selected, so typing replaces it.
    var name by remember { mutableStateOf(TextFieldValue(initialName, selection = TextRange(0, initialName.length))) }
    // A name of only spaces can't be confirmed; confirmed names are trimmed, so " Abc " becomes
    // "Abc".
    val canConfirm = name.text.isNotBlank()
    InnerDialog(
        title = title,
        confirmText = confirmText,
        onConfirm = { onConfirm(name.text.trim()) },
        onDismiss = onDismiss,
        confirmEnabled = canConfirm,
    ) {
        val focusRequester = remember { FocusRequester() }
        IxlavikTheme.OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier
                .width(280.dp)
                .focusRequester(focusRequester)
                .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) {
                    // Enter is handled in the preview pass, before the field sees it, and it
                    // closes the dialog after confirming; when the name is blank, Enter does
                    // nothing.
                    if (canConfirm) {
                        onConfirm(name.text.trim())
                        onDismiss()
                    }
                },
            label = { Text("Fit Name") },
            singleLine = true,
        )
        // Runs once per dialog, moving focus into the name field when the dialog opens.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }
}

/**
 * The information on the fit's ship.
 */
@Composable
private fun FitShipInfoDialog(fitHandle: FitHandle, onDismiss: () -> Unit) {
    // No dialog is drawn when the game data doesn't have the ship type.
    val shipType = IxlavikContext.eveData.shipTypeOrNull(fitHandle.shipTypeId) ?: return
    InnerDialog(
        title = shipType.name,
        confirmText = "Close",
        dismissText = null,
        onConfirm = onDismiss,
        onDismiss = onDismiss,
    ) {
        // The info view gets a fixed size of 480 by 420 inside the dialog, whichever page is
        // shown.
        EveItemTypeInfo(
            item = shipType,
            pages = listOf(
                ItemInfoPage.overview,
                ItemInfoPage.attributes,
                ItemInfoPage.skillRequirements,
            ),
            modifier = Modifier.size(width = 480.dp, height = 420.dp),
            backgroundColor = IxlavikTheme.colors.base().background,
        )
    }
}

/**
 * The new fit, import and export buttons below the list.
 */
@Composable
private fun FitListButtons(fitOpener: WindowFitOpener, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = LocalSnackbarHostState.current
    val clipboard = LocalClipboard.current
    val dialogs = LocalStandardDialogs.current
    // Each dialog of these buttons shows while its state is set: a true flag, or an import result
    // that has been read.
    var showNewFitDialog by remember { mutableStateOf(false) }
    var importResult: FitsImportResult? by remember { mutableStateOf(null) }
    var showExportDialog by remember { mutableStateOf(false) }
    // Kept as a MutableState rather than a delegated var, so that pickXmlFileToImport can be
    // handed the state itself to set.
    val xmlFileToImport = remember { mutableStateOf<PlatformFile?>(null) }

    // Reads the picked XML file, then offers its fits for import
    LaunchedEffect(xmlFileToImport.value) {
        val file = xmlFileToImport.value ?: return@LaunchedEffect
        // Cleared before reading, so picking the same file again is a new value and starts the
        // effect once more.
        xmlFileToImport.value = null
        // A read failure shows an error dialog with the path and the message, and leaves
        // importResult null, so no import dialog opens.
        importResult = runCatching { importXmlFile(file) }.getOrElse {
            dialogs.showErrorDialog("Unable to read fits from ${file.path}: ${it.message}")
            null
        }
    }

    Row(modifier, horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        IxlavikTheme.RaisedButtonWithText("New Fit", onClick = { showNewFitDialog = true })
        MenuButton(content = Singletons.importButton) { onCloseMenu ->
            MenuItem("From pyfa Database…", icon = Singletons.importFromPyfaIcon, onCloseMenu = onCloseMenu, action = {
                scope.launch {
                    // The picker's callback gets null when nothing is chosen; this database file
                    // is read directly in the callback, unlike the XML file.
                    showFileReadPicker("Select pyfa database", extensions = setOf("db")) { file ->
                        if (file == null) return@showFileReadPicker
                        importResult = runCatching { importPyfaFile(file) }.getOrElse {
                            dialogs.showErrorDialog("Unable to read fits from ${file.path}: ${it.message}")
                            null
                        }
                    }
                }
            })
            MenuItem("From XML File…", icon = Singletons.importFromXmlFileIcon, onCloseMenu = onCloseMenu, action = {
                scope.launch { pickXmlFileToImport(xmlFileToImport) }
            })
            MenuItem("From Clipboard", icon = Singletons.importFromClipboardIcon, onCloseMenu = onCloseMenu, action = {
                scope.launch { importFitFromClipboardAndOpen(clipboard, fitOpener, snackbarHostState) }
            })
        }
        MenuButton(content = Singletons.exportButton) { onCloseMenu ->
            MenuItem("To XML File…", icon = Singletons.exportToXmlFileIcon, onCloseMenu = onCloseMenu, action = {
                showExportDialog = true
            })
        }
    }

    if (showNewFitDialog) {
        // The new fit dialog starts with the tags the settings give for new fits; the fit is
        // created in this scope and opened through fitOpener.
        NewFitDialog(
            onDismiss = { showNewFitDialog = false },
            initialTags = IxlavikContext.settings.newFitTags(),
            createNewFit = { shipType, name, tags ->
                scope.launch { addNewFit(shipType, name, tags, fitOpener) }
            }
        )
    }
    // Shown while a read result is held; dismissing the dialog drops the result.
    importResult?.let { result ->
        ImportFitsDialog(result, scope, onDismiss = { importResult = null })
    }
    if (showExportDialog) {
        ExportFitsDialog(scope, onDismiss = { showExportDialog = false })
    }
}

/**
 * A list of fits, each with a checkbox; [selectedFits] holds the checked ones.
 */
@Composable
private fun FitsSelectionList(fits: List<StoredFit>, selectedFits: MutableSet<StoredFit>, modifier: Modifier) {
    // The row content is rebuilt only when the fit list or the selection set object changes.
    val itemContent = remember(fits, selectedFits) { FitSelectionItemContent(fits, selectedFits) }
    LazyColumn(modifier) {
        // Fits without an id are keyed by their identity hash instead.
        items(fits.size, key = FitSelectionItemsKey({ it!!.id ?: System.identityHashCode(it) }, fits)) { index ->
            itemContent(this, index)
        }
    }
}

/**
 * One fit of a selection list, with a checkbox.
 */
@Composable
fun FitListItem(
    fit: StoredFit,
    selected: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    modifier: Modifier,
) {
    val shipType = IxlavikContext.eveData.shipTypeOrNull(fit.shipTypeId)
    CheckboxedRow(selected, onSelectedChange, modifier = modifier.padding(vertical = IxlavikTheme.spacing.xxsmall)) {
        HSpacer(IxlavikTheme.spacing.xsmall)
        // The short ship name follows the fit name in parentheses when the game data knows the
        // ship type.
        SingleLineText(if (shipType == null) fit.name else "${fit.name} (${shipType.shortName()})")
    }
}

/**
 * Lets the user choose which of the read fits to add; fits already stored are not chosen at first.
 * The fits are added and reported in [scope], which outlives the dialog.
 */
@Composable
private fun ImportFitsDialog(importResult: FitsImportResult, scope: CoroutineScope, onDismiss: () -> Unit) {
    val snackbarHostState = LocalSnackbarHostState.current
    val fits = importResult.fits
    // A fresh, empty selection for each import result, which the effect below fills.
    val selectedFits = remember(importResult) { mutableStateSetOf<StoredFit>() }
    val duplicateFitDetector by produceDuplicateFitDetector(IxlavikContext.fits)
    LaunchedEffect(importResult, duplicateFitDetector) {
        // Nothing is preselected until the duplicate detector has been produced.
        val detector = duplicateFitDetector ?: return@LaunchedEffect
        // Only fits with no stored duplicate go to the selection update, which runs in this
        // effect's coroutine scope.
        ImportFitsSelectionUpdate(selectedFits, fits.filterNot(detector::duplicateOfExists)).invoke(this)
    }
    // The chosen fits keep the order of the read result, and the import runs in the caller's
    // scope, so closing the dialog doesn't stop it.
    InnerDialog(
        title = "Import ${fits.size} fit(s)",
        confirmText = "Import",
        onConfirm = {
            val chosenFits = fits.filter { it in selectedFits }
            scope.launch { importFitsAndShowSnackbar(importResult, chosenFits, snackbarHostState) }
        },
        onDismiss = onDismiss,
        confirmEnabled = selectedFits.isNotEmpty(),
    ) {
        FitsSelectionList(fits, selectedFits, Modifier.size(width = 360.dp, height = 320.dp))
    }
}

/**
 * Lets the user choose the fits to export and the XML file to write them to; they are written and
 * reported in [scope], which outlives the dialog.
 */
@Composable
private fun ExportFitsDialog(scope: CoroutineScope, onDismiss: () -> Unit) {
    val snackbarHostState = LocalSnackbarHostState.current
    val settings = IxlavikContext.settings
    // A snapshot of the stored fits taken when the dialog opens; handles without a stored fit are
    // left out, and every fit starts checked.
    val fits = remember { IxlavikContext.fits.handles.mapNotNull { it.storedFit } }
    val selectedFits = remember { mutableStateSetOf(*fits.toTypedArray()) }
    // Proposes fits.xml in the last export directory, or in the user's home directory when none
    // was saved.
    val exportFile = remember {
        mutableStateOf<PlatformFile?>(PlatformFile(File(settings.lastXmlExportDirectory ?: File(System.getProperty("user.home")), "fits.xml")))
    }
    // Confirming saves the chosen file's directory for the next export, then writes the fits in
    // the outer scope.
    InnerDialog(
        title = "Export fits",
        confirmText = "Export",
        onConfirm = {
            val file = exportFile.value ?: return@InnerDialog
            settings.lastXmlExportDirectory = file.parent()?.let { File(it.path) }
            val chosenFits = fits.filter { it in selectedFits }
            scope.launch { exportFits(chosenFits, File(file.path), snackbarHostState) }
        },
        onDismiss = onDismiss,
        confirmEnabled = selectedFits.isNotEmpty() && (exportFile.value != null),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
            FitsSelectionList(fits, selectedFits, Modifier.size(width = 360.dp, height = 320.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The caption is empty when no file is set, which also keeps Export disabled.
                SingleLineText(exportFile.value?.path ?: "", style = IxlavikTheme.textStyles.caption)
                HSpacer(IxlavikTheme.spacing.small)
                IxlavikTheme.FlatButtonWithText("Specify XML file…", onClick = {
                    scope.launch { ExportFitsPickerAction(exportFile).invoke(this) }
                })
            }
        }
    }
}
