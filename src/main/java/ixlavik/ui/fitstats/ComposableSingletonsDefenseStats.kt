/*
 * Holds a reusable composable footnote that marks stats as not included in the total.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ixlavik.ui.SingleLineText
import ixlavik.ui.IxlavikTheme

/**
 * This is an extension on ColumnScope, so it can only be invoked inside a Column's content.
 */
internal val NotIncludedInTotalFootnote: @Composable ColumnScope.() -> Unit = @Composable { SingleLineText(text = "*Not included in total", style = IxlavikTheme.textStyles.footnote) }
