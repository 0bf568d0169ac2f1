/*
 * Column indices for the fit editor grid, from 0 up to LAST.
 */
package ixlavik.ui.fiteditor

object GridCols {
    const val STATE_ICON = 0
    const val TYPE_ICON = 1
    const val NAME = 2
    const val POWER = 3
    const val CPU = 4
    const val RANGE = 5
    const val EFFECT = 6
    const val PRICE = 7

    // Index of the last column
    const val LAST = 7
}
