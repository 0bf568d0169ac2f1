/*
 * Sealed repository item type whose single case wraps a StoredComposition.
 */
package ixlavik.tournaments

sealed interface TournamentRepoItem {
    data class Composition(val storedComp: StoredComposition) : TournamentRepoItem
}
