package ixlavik.ui.widgets

import androidx.compose.ui.Modifier

/**
 * Appends [modifier] only when [condition] holds.
 */
inline fun Modifier.thenIf(condition: Boolean, modifier: Modifier.() -> Modifier): Modifier =
    if (condition) modifier() else this
