/*
 * Renders one grid header cell as single-line text inside a Box sized by the row scope for the
 * column at the given index.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import compose.localTextStyle
import compose.widgets.HeaderRowScope

@Composable
fun HeaderRowScope.TextCell(index: Int, text: String, style: TextStyle = localTextStyle(),
                            modifier: Modifier = defaultCellModifier, contentAlignment: Alignment = defaultCellContentAlignment(index)) {
    // The scope's width for this index is applied first and the caller's modifier is chained after
    // it, so the column width always leads the chain.
    Box(cellWidthModifier(Modifier, index).then(modifier), contentAlignment) {
        // Text too long for the cell is cut to one line and ends with an ellipsis.
        Text(text, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
