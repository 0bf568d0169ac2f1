/*
 * A text layout callback that receives each result and does nothing with it.
 */
package ixlavik.ui.widgets

import androidx.compose.ui.text.TextLayoutResult

object SingleLineTextLayoutCallback : (TextLayoutResult) -> Unit {
    override fun invoke(result: TextLayoutResult) {}
}
