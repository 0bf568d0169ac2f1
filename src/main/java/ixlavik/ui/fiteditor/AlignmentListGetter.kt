/*
 * Turns an alignment list into an index lookup; out-of-range indexes throw.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.Alignment

private class AlignmentListGetter(
    private val list: List<Alignment>
) : (Int) -> Alignment {
    override fun invoke(index: Int) = list[index]
}
