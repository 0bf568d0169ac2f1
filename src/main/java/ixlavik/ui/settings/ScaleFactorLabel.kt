/*
 * Builds the label text for a scale factor by delegating to toDisplayedScaleFactor.
 */
package ixlavik.ui.settings

fun scaleFactorLabel(scaleFactor: Int): String = scaleFactor.toDisplayedScaleFactor()
