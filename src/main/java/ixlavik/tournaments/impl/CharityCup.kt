package ixlavik.tournaments.impl

import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.TournamentRules
import ixlavik.tournaments.impl.at.AtXXICompositionRules
import ixlavik.tournaments.impl.at.AtXXIFittingRules

/**
 * The Charity Cup, held between AT XX and AT XXI; it uses the Alliance Tournament rules of AT XXI.
 */
val charityCup = TournamentDescriptor(
    id = "charitycup",
    name = "Charity Cup",
    shortName = "CC",
    rulesFactory = { eveData -> TournamentRules(AtXXICompositionRules(eveData), AtXXIFittingRules) },
)
