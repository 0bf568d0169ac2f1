package ixlavik.utils

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.material.DropdownMenu
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.ExposedDropdownMenuDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import ixlavik.ui.Icons
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.MenuItem

/**
 * An [OutlinedTextField] with specified [label] that is part of an [ExposedDropdownMenuBox]. Use an alternative
 * overload of this function to specify [selectedIndex] of type [Int] instead of [selectedItem].
 *
 * @param T Type argument that is used in generic [items] and optional [onItemSelected] parameters.
 * @param items [List] with elements that will be used in the form of [MenuItem] as part of [DropdownMenu].
 * @param selectedItem [T] that is most recently selected out of all elements of Generic Type [T] elements in [items].
 * @param onItemSelected Optional callback with arguments of type index of type [Int] and the element of generic type
 *                       [T] that is selected by the user. If null, only visual effect is produced.
 * @param itemToString Optional [T]-to-[String] conversion. By default, [Any.toString] will be used. Use this override
 *                     to avoid exposing data class' `toString` method in UI.
 * @param modifier [Modifier] that is applied to [ExposedDropdownMenuBox].
 * @param label [String] that is displayed on a label inside [OutlinedTextField].
 */
@Composable
fun <T> OutlinedDropdownField(
    items: List<T>,
    selectedItem: T = items.first(),
    onItemSelected: ((index: Int, item: T) -> Unit)? = null,
    itemToString: (T) -> String = { item: T -> item.toString() },
    modifier: Modifier = Modifier,
    label: String
) {
    // indexOf uses equals and returns the first match. If items holds duplicates, selecting a
    // later duplicate still reports and shows the first index. The default selectedItem,
    // items.first(), throws NoSuchElementException on an empty list before this line runs.
    val selectedIndex = items.indexOf(selectedItem)

    // Fails fast with IllegalArgumentException if the selected item is not in items. Without this
    // check, index -1 would only fail later as an out-of-bounds read inside the dropdown.
    require(selectedIndex != -1) { "selectedItem not in list" }

    // The lambda forwards to the optional callback. When onItemSelected is null it does nothing,
    // so passing null here has the same effect as passing null straight through.
    OutlinedDropdownField(
        items = items,
        selectedIndex = selectedIndex,
        onItemSelected = { index, item -> onItemSelected?.invoke(index, item) },
        itemToString = itemToString,
        modifier = modifier,
        label = label
    )
}

/**
 * An [OutlinedTextField] with specified [label] that is part of an [ExposedDropdownMenuBox]. Use an alternative
 * overload of this function to specify [selectedItem] of Generic Type [T] instead of [selectedIndex].
 *
 * @param T Type argument that is used in generic [items] and optional [onItemSelected] parameters.
 * @param items [List] with elements that will be used in the form of [MenuItem] as part of [DropdownMenu].
 * @param selectedIndex [Index][Int] of currently selected [items] element.
 * @param onItemSelected Optional callback with arguments of type index of type [Int] and the element of generic type
 *                       [T] that is selected by the user. If null, only visual effect is produced.
 * @param itemToString Optional [T]-to-[String] conversion. By default, [Any.toString] will be used. Use this override
 *                     to avoid exposing data class' `toString` method in UI.
 * @param modifier [Modifier] that is applied to [ExposedDropdownMenuBox].
 * @param label [String] that is displayed on a label inside [OutlinedTextField].
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun <T> OutlinedDropdownField(
    items: List<T>,
    selectedIndex: Int,
    onItemSelected: ((index: Int, item: T) -> Unit)? = null,
    itemToString: (T) -> String = { item: T -> item.toString() },
    modifier: Modifier = Modifier,
    label: String
) = CustomDropdownField(
    items = items,
    selectedIndex = selectedIndex,
    onItemSelected = onItemSelected,
    itemToString = itemToString,
    modifier = modifier
) { expanded, text ->
    IxlavikTheme.OutlinedTextField(
        value = text,
        onValueChange = { },
        modifier =
        Modifier.pointerHoverIcon(icon = PointerIcon.Default, overrideDescendants = true),
        readOnly = true,
        label = { Text(label) },
        trailingIcon = { ExposedDropdownFieldTrailingIcon(expanded) },
        singleLine = true,
        maxLines = 1,
        colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
    )
}

/**
 * A text-based field with specified [label] that is part of an [ExposedDropdownMenuBox]. Use an alternative
 * overload of this function to specify [selectedIndex] of type [Int] instead of [selectedItem].
 *
 * @param T Type argument that is used in generic [items] and optional [onItemSelected] parameters.
 * @param items [List] with elements that will be used in the form of [MenuItem] as part of [DropdownMenu].
 * @param selectedItem [T] that is most recently selected out of all elements of Generic Type [T] elements in [items].
 * @param onItemSelected Optional callback with arguments of type index of type [Int] and the element of generic type
 *                       [T] that is selected by the user. If null, only visual effect is produced.
 * @param itemToString Optional [T]-to-[String] conversion. By default, [Any.toString] will be used. Use this override
 *                     to avoid exposing data class' `toString` method in UI.
 * @param modifier [Modifier] that is applied to [ExposedDropdownMenuBox].
 * @param label [String] that is displayed on a label inside [TextField].
 */
@Composable
fun <T> TextDropdownField(
    items: List<T>,
    selectedItem: T = items.first(),
    onItemSelected: ((index: Int, item: T) -> Unit)? = null,
    itemToString: (T) -> String = { item: T -> item.toString() },
    modifier: Modifier = Modifier,
    label: String
) {
    // indexOf uses equals and returns the first match, so duplicates in items always map to the
    // earliest index. The default selectedItem, items.first(), throws on an empty list.
    val selectedIndex = items.indexOf(selectedItem)

    // Rejects a selectedItem that is not in items, so the index overload never receives -1.
    require(selectedIndex != -1) { "selectedItem not in list" }

    // Delegates to the index overload. A null onItemSelected becomes a callback that does nothing,
    // with the same visible effect as passing null.
    TextDropdownField(
        items = items,
        selectedIndex = selectedIndex,
        onItemSelected = { index, item -> onItemSelected?.invoke(index, item) },
        itemToString = itemToString,
        modifier = modifier,
        label = label
    )
}

/**
 * A text-based field with specified [label] that is part of an [ExposedDropdownMenuBox]. Use an alternative
 * overload of this function to specify [selectedItem] of Generic Type [T] instead of [selectedIndex].
 *
 * @param T Type argument that is used in generic [items] and optional [onItemSelected] parameters.
 * @param items [List] with elements that will be used in the form of [MenuItem] as part of [DropdownMenu].
 * @param selectedIndex [Index][Int] of currently selected [items] element.
 * @param onItemSelected Optional callback with arguments of type index of type [Int] and the element of generic type
 *                       [T] that is selected by the user. If null, only visual effect is produced.
 * @param itemToString Optional [T]-to-[String] conversion. By default, [Any.toString] will be used. Use this override
 *                     to avoid exposing data class' `toString` method in UI.
 * @param modifier [Modifier] that is applied to [ExposedDropdownMenuBox].
 * @param label [String] that is displayed on a label inside [TextField].
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun <T> TextDropdownField(
    items: List<T>,
    selectedIndex: Int,
    onItemSelected: ((index: Int, item: T) -> Unit)? = null,
    itemToString: (T) -> String = { item: T -> item.toString() },
    modifier: Modifier = Modifier,
    label: String
) = CustomDropdownField(
    items = items,
    selectedIndex = selectedIndex,
    onItemSelected = onItemSelected,
    itemToString = itemToString,
    modifier = modifier
) { expanded, text ->
    IxlavikTheme.TextField(
        text = text,
        onTextChange = { },
        modifier =
        Modifier.pointerHoverIcon(icon = PointerIcon.Default, overrideDescendants = true),
        readOnly = true,
        label = { Text(label) },
        trailingIcon = { ExposedDropdownFieldTrailingIcon(expanded) },
        singleLine = true,
        maxLines = 1,
        colors = ExposedDropdownMenuDefaults.textFieldColors()
    )
}

/**
 * A custom field configuration with specified parameters. Use an alternative overload of this function to specify a
 * dropdown field with a default [TextField] or an [OutlinedTextField].
 *
 * @param T Type argument that is used in generic [items] and optional [onItemSelected] parameters.
 * @param items [List] with elements that will be used in the form of [MenuItem] as part of [DropdownMenu].
 * @param selectedItem [T] that is most recently selected out of all elements of Generic Type [T] elements in [items].
 * @param onItemSelected Optional callback with arguments of type index of type [Int] and the element of generic type
 *                       [T] that is selected by the user. If null, only visual effect is produced.
 * @param itemToString Optional [T]-to-[String] conversion. By default, [Any.toString] will be used. Use this override
 *                     to avoid exposing data class' `toString` method in UI.
 * @param modifier [Modifier] that is applied to [ExposedDropdownMenuBox].
 * @param textField Composable to be used as the text field of the dropdown field, given a [Boolean] indicating
 *                  whether the menu is expanded and the text of type [String] to be displayed in it.
 */
@Composable
fun <T> CustomDropdownField(
    items: List<T>,
    selectedItem: T,
    onItemSelected: ((index: Int, item: T) -> Unit)? = null,
    itemToString: (T) -> String = { item: T -> item.toString() },
    modifier: Modifier = Modifier,
    textField: @Composable (Boolean, String) -> Unit
) {
    // indexOf uses equals, so with duplicate items the first matching index is always used for
    // both the shown text and the callback.
    val selectedIndex = items.indexOf(selectedItem)

    // Rejects a selectedItem that is absent from items, before items[selectedIndex] is read in the
    // index overload.
    require(selectedIndex != -1) { "selectedItem not in list" }

    // The textField slot is forwarded unchanged. It receives the expanded flag and the text of the
    // selected item.
    CustomDropdownField(
        items = items,
        selectedIndex = selectedIndex,
        onItemSelected = onItemSelected,
        itemToString = itemToString,
        modifier = modifier,
        textField = textField
    )
}

/**
 * A custom field configuration with specified parameters. Use an alternative overload of this function to specify a
 * dropdown field with a default [TextField] or an [OutlinedTextField].
 *
 * @param T Type argument that is used in generic [items] and optional [onItemSelected] parameters.
 * @param items [List] with elements that will be used in the form of [MenuItem] as part of [DropdownMenu].
 * @param selectedIndex [Index][Int] of currently selected [items] element.
 * @param onItemSelected Optional callback with arguments of type index of type [Int] and the element of generic type
 *                       [T] that is selected by the user. If null, only visual effect is produced.
 * @param itemToString Optional [T]-to-[String] conversion. By default, [Any.toString] will be used. Use this override
 *                     to avoid exposing data class' `toString` method in UI.
 * @param modifier [Modifier] that is applied to [ExposedDropdownMenuBox].
 * @param textField Composable to be used as the text field of the dropdown field, given a [Boolean] indicating
 *                  whether the menu is expanded and the text of type [String] to be displayed in it.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun <T> CustomDropdownField(
    items: List<T>,
    selectedIndex: Int,
    onItemSelected: ((index: Int, item: T) -> Unit)? = null,
    itemToString: (T) -> String = { item: T -> item.toString() },
    modifier: Modifier = Modifier,
    textField: @Composable (Boolean, String) -> Unit
) {
    // Expanded state is local to this composable and held across recompositions by remember.
    // Callers can't open or close the menu from outside; only the box's expand toggle and the
    // menu's dismiss or close callbacks change it.
    var expanded by remember { mutableStateOf(false) }

    // The box toggles expanded through onExpandedChange when the text field is clicked. The field
    // itself is read-only, so typing never changes the selection.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier
    ) {
        // Throws IndexOutOfBoundsException when selectedIndex is outside items. This overload does
        // no require check of its own, so an empty list or a stale index fails here during
        // composition.
        textField(expanded, itemToString(items[selectedIndex]))

        // Dismissing, for example by clicking outside the menu, only collapses it and never calls
        // onItemSelected.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Items are listed in list order, and each item reports its own position in items as
            // its index.
            for ((index, item) in items.withIndex())
                // Selecting an item reports it through onItemSelected, and onCloseMenu collapses
                // the menu. The shown field text changes only if the caller then passes a new
                // selectedIndex or selectedItem. With a null callback the menu just closes.
                MenuItem(
                    text = itemToString(item),
                    action = {
                        onItemSelected?.invoke(index, item)
                    },
                    onCloseMenu = { expanded = false }
                )
        }
    }
}

/**
 * The trailing icon to be displayed at the end of a [TextField] or [OutlinedTextField]; it is flipped while the menu
 * is expanded.
 *
 * @param expanded Is the menu of the [ExposedDropdownMenuBox] this icon is a part of visible.
 * @param modifier [Modifier] for the Trailing Icon.
 */
@Composable
fun ExposedDropdownFieldTrailingIcon(expanded: Boolean, modifier: Modifier = Modifier) {
    // Rotates about the X axis, so 180 shows the arrow flipped upside down while expanded.
    // Collapsing animates on to 360 rather than back to 0, which looks the same as unrotated. For
    // example, expand then collapse animates 360 to 180 and back to 360.
    val angle by animateFloatAsState(if (expanded) 180f else 360f)

    Icon(
        imageVector = Icons.style.KeyboardArrowDown,
        contentDescription = "Trailing icon for exposed dropdown menu",
        modifier = modifier.graphicsLayer(rotationX = angle),
    )
}
