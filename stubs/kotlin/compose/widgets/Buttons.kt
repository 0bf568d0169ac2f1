// Stand-in for the UI helper library's buttons, menus, dropdown fields and text (`compose.widgets`:
// IconButton, DropdownMenuItem, DropdownField, SingleLineText), which no registry serves. Built on
// Compose Material's IconButton, DropdownMenu and DropdownMenuItem.
package compose.widgets

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A clickable icon button. */
@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    androidx.compose.material.IconButton(onClick = onClick, modifier = modifier, content = content)
}

/** One row of a dropdown menu, running [onClick] when clicked. */
@Composable
fun DropdownMenuItem(onClick: () -> Unit, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    androidx.compose.material.DropdownMenuItem(onClick = onClick, enabled = enabled, content = content)
}

/** Text on one line, cut off with an ellipsis. */
@Composable
fun SingleLineText(text: String) {
    Text(text, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
}

/**
 * A read-only field showing [selectedItem]; clicking it opens a list of [list], and picking one
 * reports its index and itself through [onItemSelected].
 */
@Composable
fun <T> DropdownField(
    list: List<T>,
    selectedItem: T,
    onItemSelected: (Int, T) -> Unit,
    toString: (T) -> String = { it.toString() },
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        Row(
            Modifier
                .border(1.dp, LocalContentColor.current.copy(alpha = 0.3f), MaterialTheme.shapes.small)
                .clickable { expanded = true }
                .padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(toString(selectedItem), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            list.forEachIndexed { index, item ->
                DropdownMenuItem(onClick = {
                    expanded = false
                    onItemSelected(index, item)
                }) {
                    Text(toString(item))
                }
            }
        }
    }
}

/** [DropdownField] under other parameter names, showing the options by toString(). */
@Composable
fun <T> DropdownField(options: List<T>, selectedOption: T, onPick: (Int, T) -> Unit, modifier: Modifier = Modifier) =
    DropdownField(list = options, selectedItem = selectedOption, onItemSelected = onPick, modifier = modifier)
