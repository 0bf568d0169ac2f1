/*
 * Returns the scale value minus the scale factor, so 150 and 25 give 125.
 */
package ixlavik.ui.settings

fun scaleDifferenceOf(scaleValue: Int, scaleFactor: Int): Int = scaleValue - scaleFactor
