package ixlavik.utils

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer

/** The height of the letter x in the given style. */
@Composable
fun xHeight(
    textStyle: TextStyle = LocalTextStyle.current
): Int {
    // The measurer is remembered across recompositions.
    val textMeasurer = rememberTextMeasurer()
    // Remeasures only when the style or measurer changes, not on every recomposition.
    return remember(textStyle, textMeasurer) {
        textMeasurer.measure("x", style = textStyle).size.height
    }
}
