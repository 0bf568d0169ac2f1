/*
 * Returns the scale value plus the scale factor, so 150 and 25 give 175.
 */
package ixlavik.ui.settings

fun scaleSumOf(scaleValue: Int, scaleFactor: Int): Int = scaleValue + scaleFactor
