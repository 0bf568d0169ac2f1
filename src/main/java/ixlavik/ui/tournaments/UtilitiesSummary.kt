package ixlavik.ui.tournaments

import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.tournaments.Composition

/**
 * How many modules of one [Utility] are online (enabled, and at least online) and how many are not.
 */
class UtilityCounts(val online: Int, val offline: Int) {
    operator fun plus(other: UtilityCounts) = UtilityCounts(online + other.online, offline + other.offline)

    /**
     * Scales the counts by a ship's amount, e.g. 2 online and 1 offline times 3 gives 6 and 3.
     */
    operator fun times(amount: Int) = UtilityCounts(online * amount, offline * amount)
}

/**
 * The utilities the fit has, in the order of [Utility], with their counts.
 */
fun EveData.fitUtilities(fit: Fit): Map<Utility, UtilityCounts> = buildMap {
    for (utility in Utility.entries) {
        // Each utility filters the modules on its own, so a module matching several utilities
        // counts in each.
        val modules = fit.modules.all.filter { utility.matcher(this@fitUtilities, it.type) }
        if (modules.isEmpty()) continue
        // Disabled modules, and modules below ONLINE, count as offline.
        val online = modules.count { it.enabled && it.state >= Module.State.ONLINE }
        put(utility, UtilityCounts(online, modules.size - online))
    }
}

/**
 * One line of a composition's utilities summary: [count] online modules of the utility [name],
 * and which ships carry them, e.g. "Rifter (2), Thrasher".
 */
class UtilitySummaryLine(
    val count: Int,
    val name: String,
    val plainTextSummary: String,
    val offlineCount: Int = 0,
)

/**
 * The active ships of the composition that have a fit, with their engine fits.
 */
internal suspend fun activeShipFits(composition: Composition): List<Pair<Composition.Ship, Fit>> {
    val fits = IxlavikContext.fits
    return composition.ships.mapNotNull { ship ->
        if (ship == null || !ship.active) return@mapNotNull null
        // A ship with no fit id, or an id with no handle, is skipped.
        val handle = ship.fitId?.let(fits::handleById) ?: return@mapNotNull null
        fits.engineFitOfOrNull(handle)?.let { ship to it }
    }
}

/**
 * The utilities summary of the given ships and fits: a line per utility any of them carries, in
 * the order of [Utility]. A ship counts once per amount.
 */
internal fun utilitiesSummaryLines(eveData: EveData, shipFits: List<Pair<Composition.Ship, Fit>>): List<UtilitySummaryLine> {
    val utilitiesByShip = shipFits.map { (ship, fit) -> ship to eveData.fitUtilities(fit) }
    return Utility.entries.mapNotNull { utility ->
        val carriers = utilitiesByShip.mapNotNull { (ship, utilities) -> utilities[utility]?.let { ship to it * ship.amountOrOne } }
        if (carriers.isEmpty()) return@mapNotNull null
        val total = carriers.map { it.second }.reduce(UtilityCounts::plus)
        val summary = carriers
            .filter { it.second.online > 0 }
            .joinToString(", ") { (ship, counts) ->
                if (counts.online > 1) "${ship.shipType.name} (${counts.online})" else ship.shipType.name
            }
        UtilitySummaryLine(total.online, utility.displayName, summary, total.offline)
    }
}

/**
 * The utilities summary of the composition's active ships, counting only online modules.
 */
suspend fun utilitiesSummaryLines(composition: Composition): List<UtilitySummaryLine> =
    utilitiesSummaryLines(IxlavikContext.eveData, activeShipFits(composition)).filter { it.count > 0 }
