package ixlavik.tournaments.impl.at

import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.TournamentRules

/**
 * Alliance Tournament XX; no table of its own survives, so it uses the rules of AT XXI, the next
 * tournament of the series.
 */
val allianceTournamentXX = TournamentDescriptor(
    id = "atxx",
    name = "Alliance Tournament XX",
    shortName = "AT\u202fXX",
    rulesFactory = { eveData -> TournamentRules(AtXXICompositionRules(eveData), AtXXIFittingRules) },
)
