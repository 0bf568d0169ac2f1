package ixlavik.tournaments

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf
import eve.data.EveData

/**
 * A tournament with its rules and the compositions the user made for it.
 */
@Stable
class Tournament(
    val descriptor: TournamentDescriptor,
    tournamentRepository: TournamentRepository,
    val eveData: EveData,
) {
    val repository: TournamentRepository = tournamentRepository

    val id: String get() = descriptor.id
    val name: String get() = descriptor.name
    val shortName: String get() = descriptor.shortName

    val rules: TournamentRules = descriptor.rulesFactory(eveData)

    private val _compositions = mutableStateListOf<Composition>()

    /**
     * The compositions, in the order of their sort keys.
     */
    val compositions: List<Composition> get() = _compositions

    init {
        repository.compositions
            .map { Composition.fromStored(this, it) }
            .sortedBy { it.sortKey }
            .let(_compositions::addAll)
    }

    /**
     * Adds the composition at the end of the list, or at the given index.
     */
    fun addComposition(storedComposition: StoredComposition, index: Int = _compositions.size): Composition {
        // The new key is one past the highest key in use, so the composition sorts last before it
        // is moved. For example, keys 1, 2 and 5 give 6; an empty list gives 1.
        storedComposition.sortKey = (_compositions.maxOfOrNull { it.sortKey } ?: 0) + 1
        // The composition is stored before it is wrapped, so the wrapper is built from a stored
        // composition that already has its sort key.
        repository.addComposition(storedComposition)
        val composition = Composition.fromStored(this, storedComposition)
        _compositions.add(composition)
        // The composition is appended and then moved, so that moveComposition renumbers the keys
        // to 1..n. With the default index equal to the old size, the move is a no-op.
        moveComposition(_compositions.lastIndex, index)
        return composition
    }

    /**
     * Adds a copy of the composition, with the given name, right after it.
     */
    fun duplicateComposition(composition: Composition, name: String): Composition =
        addComposition(composition.toStoredComposition(id = null, name = name), _compositions.indexOf(composition) + 1)

    fun deleteCompositions(compositions: Collection<Composition>) {
        // The ids are collected into a set, so a composition passed twice is deleted once.
        repository.deleteCompositions(compositions.mapTo(mutableSetOf()) { it.id })
        for (composition in compositions)
            composition.deleted = true
        // Removal is by the given compositions, not by index, so their order in the argument does
        // not matter.
        _compositions.removeAll(compositions.toSet())
    }

    /**
     * Moves a composition within the list; the sort keys of the moved ones are updated.
     */
    fun moveComposition(fromIndex: Int, toIndex: Int) {
        if (fromIndex == toIndex) return
        // removeAt runs first, so toIndex is a position in the list without the moved composition.
        _compositions.add(toIndex, _compositions.removeAt(fromIndex))
        // After any move the keys become positions 1..n. Only keys that differ are written, so
        // compositions whose position is unchanged are not touched.
        _compositions.forEachIndexed { index, composition ->
            if (composition.sortKey != index + 1)
                composition.sortKey = index + 1
        }
    }
}
