/*
 * Converts an Int to its plain decimal text, as an (Int) -> String function.
 */
package ixlavik.ui.fiteditor

internal object AdaptationCyclesIndicatorIntToString : (Int) -> String {
    override fun invoke(value: Int): String = value.toString()
}
