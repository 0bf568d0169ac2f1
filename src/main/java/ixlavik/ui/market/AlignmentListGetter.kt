package ixlavik.ui.market

import androidx.compose.ui.Alignment

internal class AlignmentListGetter(private val receiver: List<Alignment>) : (Int) -> Alignment {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside the list's indices.
     */
    override fun invoke(p1: Int): Alignment = receiver[p1]
}
