// Stand-in for the UI helper library's `compose` package (Text, localTextStyle), which no registry
// serves. Built on Compose Material's Text and LocalTextStyle.
package compose

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

/** The text style currently in effect in the composition. */
@Composable
fun localTextStyle(): TextStyle = LocalTextStyle.current

/** One string drawn with [style]; [modifier] is applied to the text's own layout node. */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = localTextStyle(),
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
) {
    androidx.compose.material.Text(
        text = text,
        modifier = modifier,
        color = color,
        style = style,
        maxLines = maxLines,
        overflow = overflow,
        softWrap = softWrap,
    )
}
