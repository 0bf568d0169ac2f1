/*
 * Caches tournament loads per descriptor id, exposes the tournament chosen in settings along with
 * its rules, and keeps loaded compositions consistent when fits are deleted. loadTournament stores
 * one Deferred per id, and onFitsDeleted later awaits these, so it scans only tournaments that
 * have already been requested. The id stored in settings drives both activeTournamentDescriptor
 * and activeRules, and toggleUseCurrentTournamentRules flips that id.
 */
package ixlavik.tournaments

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import eve.data.EveData
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.io.files.Path
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.tournaments.impl.at.allianceTournamentXXII

class TournamentContext(val eveData: EveData, private val tournamentsDirectory: Path) {
    /**
     * Each entry is written on the first load and never removed, so later loads for the same id
     * return the same Tournament.
     */
    private val tournamentDeferredById = mutableMapOf<String, Deferred<Tournament>>()

    suspend fun loadTournament(descriptor: TournamentDescriptor): Tournament {
        // coroutineScope returns only after the async body finishes, so the first call suspends
        // until the repository has been created.
        val deferred = tournamentDeferredById[descriptor.id] ?: coroutineScope {
            val deferred: Deferred<Tournament> = async {
                Tournament(
                    descriptor = descriptor,
                    tournamentRepository = TournamentRepository.create(descriptor, tournamentsDirectory),
                    eveData = eveData,
                )
            }
            tournamentDeferredById[descriptor.id] = deferred
            deferred
        }
        return deferred.await()
    }

    val activeTournamentDescriptor: TournamentDescriptor?
        get() = IxlavikContext.settings.activeTournamentId?.let { tournamentDescriptorById[it] }

    /**
     * derivedStateOf keeps the rules built by rulesFactory and rebuilds them only when snapshot
     * state read here changes, not on every activeRules read.
     */
    private val activeRulesState: State<TournamentRules?> = derivedStateOf {
        activeTournamentDescriptor?.let { descriptor -> descriptor.rulesFactory(eveData) }
    }

    val activeRules: TournamentRules?
        get() = activeRulesState.value

    suspend fun onFitsDeleted(deletedFits: Collection<FitHandle>) {
        val deletedFitIds = deletedFits.mapTo(LinkedHashSet(), FitHandle::fitId)
        for (deferred in tournamentDeferredById.values) {
            // This suspends until any load that is still running completes.
            val tournament = deferred.await()
            for (composition in tournament.compositions) {
                for (ship in composition.ships) {
                    if (ship != null) {
                        // we simply set the fit id to null, not removing the ship from the corresponding slot
                        if (ship.fitId in deletedFitIds) {
                            ship.fitId = null
                        }
                    }
                }
            }
        }
    }

    val currentTournamentDescriptor: TournamentDescriptor?
        get() = allianceTournamentXXII

    fun toggleUseCurrentTournamentRules() {
        val tournament = currentTournamentDescriptor ?: return
        // If the active id equals the current id, it becomes null; if it is null or any other id,
        // it becomes the current id.
        IxlavikContext.settings.activeTournamentId = when (IxlavikContext.settings.activeTournamentId) {
            tournament.id -> null
            else -> tournament.id
        }
    }
}
