package ixlavik.ui.market

import androidx.compose.ui.Alignment

internal class AlignmentListGetter(private val list: List<Alignment>) : (Int) -> Alignment {
    /**
     * Throws IndexOutOfBoundsException when index is outside the list's indices.
     */
    override fun invoke(index: Int): Alignment = list[index]
}
