package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.Clipboard
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.PhysicalKey
import compose.utils.setText
import ixlavik.ui.tooltip
import eve.data.EveData
import eve.data.EveItemType
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import kotlinx.coroutines.runBlocking
import ixlavik.IxlavikContext
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.EveItemTypeInfo
import ixlavik.ui.ItemInfoPage
import ixlavik.ui.settings.PriceOverrideDialog
import ixlavik.ui.widgets.InnerDialog

/**
 * An action on a slot of the fit editor: an item of the slot's context menu and/or a key shortcut.
 * An action without a [displayName] has no menu item, only its [shortcuts].
 */
class SlotContextAction(
    val displayName: String?,
    val icon: (@Composable () -> Unit)? = null,
    val shortcuts: List<KeyShortcut> = emptyList(),
    val action: () -> Unit,
) {
    companion object {
        /**
         * Has no shortcuts, so toModifier never handles it.
         */
        val separator = SlotContextAction(displayName = "—", action = {})

        private val Cut = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.X))
        private val Copy = KeyShortcut.copyToClipboard
        private val Paste = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.V))
        private val ToggleEnabled = KeyShortcut(PhysicalKey(Key.Spacebar)) + KeyShortcut(PhysicalKey(Key.T))
        private val AddToCargo = KeyShortcut(KeyboardModifierMatcher(command = true, shift = true), PhysicalKey(Key.C))

        fun cutToClipboard(clipboard: Clipboard, onCut: () -> Unit, slotCopyString: () -> String) =
            SlotContextAction("Cut", { Icons.Cut() }, listOf(Cut)) {
                // The text is taken before onCut, so it describes the slot before it is cleared.
                clipboard.setText(slotCopyString())
                onCut()
            }

        fun copyToClipboard(clipboard: Clipboard, copyString: () -> String) =
            SlotContextAction("Copy", { Icons.Copy() }, listOf(Copy)) {
                clipboard.setText(copyString())
            }

        /**
         * Pastes the item named by the clipboard's text; text naming no item goes to [onNoItem].
         */
        fun <T> pasteFromClipboard(
            clipboard: Clipboard,
            getItem: EveData.(String) -> T?,
            onItem: (T) -> Unit,
            onNoItem: (String) -> Unit = {},
        ) = SlotContextAction("Paste", { Icons.Paste() }, listOf(Paste)) {
            pasteTextFromClipboard(clipboard) { text ->
                val item = IxlavikContext.eveData.getItem(text)
                // onNoItem gets the trimmed clipboard text.
                if (item == null) onNoItem(text) else onItem(item)
            }
        }

        fun clear(action: () -> Unit) =
            SlotContextAction("Clear", { Icons.Delete() }, listOf(KeyShortcut.deleteItem), action)

        fun toggleEnabledState(action: () -> Unit) =
            SlotContextAction("Toggle Enabled State", null, listOf(ToggleEnabled), action)

        fun showInfo(item: EveItem<*>) =
            SlotContextAction("Show Info", { Icons.EveItemInfo() }) { itemShownInInfoDialog = item.type }

        fun addToCargo(undoRedoQueue: FitEditorUndoRedoQueue, fit: Fit, itemType: EveItemType) =
            SlotContextAction("Add to Cargohold", { Icons.AddToCargo() }, listOf(AddToCargo)) {
                // Adds one unit of the item to the cargo as an undoable edit.
                undoRedoQueue.performAndAppend(addCargoItemAction(fit, itemType, 1))
            }
    }
}

/**
 * Hands the clipboard's text, trimmed, to [onText]; nothing happens when it holds no text.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal fun pasteTextFromClipboard(clipboard: Clipboard, onText: (String) -> Unit) {
    // Blocks the calling thread until the clipboard entry is read. Entries that are not a
    // Transferable are ignored.
    val transferable = runBlocking { clipboard.getClipEntry() }?.nativeClipEntry as? Transferable ?: return
    if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor))
        return
    val text = transferable.getTransferData(DataFlavor.stringFlavor) as? String ?: return
    onText(text.trim())
}

/**
 * The key shortcuts of the actions, for the slot row that has them.
 */
fun List<SlotContextAction>.toModifier(): Modifier {
    // Actions without shortcuts take no part in key handling. With none left, no key handler is
    // installed.
    val actions = filter { it.shortcuts.isNotEmpty() }
    if (actions.isEmpty())
        return Modifier
    return Modifier.onKeyEvent { event ->
        val action = actions.firstOrNull { action -> action.shortcuts.any { it matches event } }
            ?: return@onKeyEvent false
        // The action runs on key down only. The key up that matches is consumed too, so it doesn't
        // reach other handlers.
        if (event.type == KeyEventType.KeyDown)
            action.action()
        true
    }
}

/**
 * The context menu item of [action].
 */
@Composable
fun MenuItem(action: SlotContextAction, anyItemHasKeyShortcut: Boolean, onClick: () -> Unit) {
    // An action without a display name shows empty text.
    ixlavik.ui.widgets.MenuItem(
        text = action.displayName ?: "",
        icon = action.icon,
        displayedKeyShortcut = action.shortcuts.firstOrNull(),
        reserveSpaceForKeyShortcut = anyItemHasKeyShortcut,
        keyShortcutDescriptorWidth = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium,
        onCloseMenu = onClick,
        action = action.action,
    )
}

/**
 * Marks an invalid slot row: its content is tinted with the error colour and hovering it tells why.
 */
@Composable
fun Modifier.slotRowValidity(invalidityReason: String?): Modifier {
    // A valid row is returned unchanged.
    if (invalidityReason == null)
        return this
    return this
        .background(IxlavikTheme.colors.base().errorBackground)
        .tooltip(invalidityReason)
}

/**
 * The item whose information the fit editor shows in a dialog; set by [SlotContextAction.showInfo].
 */
internal var itemShownInInfoDialog: EveItemType? by mutableStateOf(null)

/**
 * The dialog with the information on [itemShownInInfoDialog], while there is one.
 */
@Composable
fun ItemInfoDialog() {
    // With no item set, no dialog is shown. Both buttons clear the item, which closes it.
    val itemType = itemShownInInfoDialog ?: return
    InnerDialog(
        title = itemType.name,
        confirmText = "Close",
        dismissText = null,
        onConfirm = { itemShownInInfoDialog = null },
        onDismiss = { itemShownInInfoDialog = null },
    ) {
        EveItemTypeInfo(
            item = itemType,
            pages = ItemInfoPage.entries,
            modifier = Modifier.size(width = 480.dp, height = 420.dp),
            backgroundColor = IxlavikTheme.colors.base().background,
        )
    }
}

/**
 * The action that edits the price override of [itemType] in a dialog.
 */
@Composable
fun SlotContextAction.Companion.rememberEditPriceOverride(itemType: EveItemType): SlotContextAction {
    var isEditing by remember { mutableStateOf(false) }
    val prices = IxlavikContext.eveItemPrices
    // Without prices nothing is shown, even after the action sets isEditing.
    if (isEditing && (prices != null))
        PriceOverrideDialog(itemType, prices, onDismiss = { isEditing = false })
    return remember(itemType) { SlotContextAction("Edit Price Override…", { Icons.Prices() }) { isEditing = true } }
}
