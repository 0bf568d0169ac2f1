package ixlavik.ui.tournaments

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.source
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.buffered
import ixlavik.IxlavikContext
import ixlavik.formats.loadCompositionFromXml
import ixlavik.tournaments.Composition
import ixlavik.tournaments.StoredComposition
import ixlavik.tournaments.Tournament

/**
 * Reads a composition and its fits from an XML file; the fits are added to the user's fits and the
 * composition (whose ships refer to them) to the tournament.
 */
internal suspend fun importCompositionFromXml(tournament: Tournament, file: PlatformFile): Composition {
    // The file is read off the UI thread. use closes the stream even when parsing throws.
    val result = withContext(Dispatchers.IO) {
        file.source().buffered().use { loadCompositionFromXml(tournament.eveData, it) }
    }
    // Fits are added before the composition is built, mapping each fit id in the XML to the id it
    // was given on adding.
    val fitIdByXmlId = result.fits.mapValues { (_, storedFit) -> IxlavikContext.fits.add(storedFit).fitId }
    val stored = StoredComposition(
        name = result.compositionName,
        ships = result.ships.map {
            // A ship whose XML fit id matches no fit in the file keeps no fit.
            StoredComposition.StoredCompositionShip(
                shipTypeId = it.shipTypeId,
                amount = it.amount,
                fitId = it.fitId?.let(fitIdByXmlId::get),
                active = it.active,
            )
        },
        note = result.note.orEmpty(),
    )
    return tournament.addComposition(stored)
}
