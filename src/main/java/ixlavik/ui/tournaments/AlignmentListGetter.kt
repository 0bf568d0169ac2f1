package ixlavik.ui.tournaments

import androidx.compose.ui.Alignment

/**
 * Returns the alignment at the given index of [list].
 */
internal class AlignmentListGetter(
    private val list: List<Alignment>,
) : (Int) -> Alignment {
    /**
     * An index outside the list throws IndexOutOfBoundsException, so the list needs an entry for
     * every cell.
     */
    override fun invoke(cellIx: Int): Alignment = list[cellIx]
}
