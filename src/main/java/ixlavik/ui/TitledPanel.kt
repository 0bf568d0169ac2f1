/*
 * Stacks a title row over the content in a Column. The title row is at least 40dp high and holds
 * the heading at the start and the optional actions at the end, pushed there by a weighted spacer.
 * The content box gets all the height that is left.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.utils.SingleLineText

/**
 * A panel with a title row on top (and, optionally, an actions button at its end) over [content].
 */
@Composable
fun TitledPanel(
    title: String,
    modifier: Modifier = Modifier,
    actionsContent: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin, vertical = IxlavikTheme.spacing.xxsmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SingleLineText(title, style = IxlavikTheme.textStyles.mediumHeading)
            // This spacer takes all the free width, so actionsContent always sits at the row's
            // end, however short the title.
            Box(Modifier.weight(1f))
            actionsContent?.invoke()
        }
        // weight(1f) gives the content whatever height the title row leaves over.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            content()
        }
    }
}
