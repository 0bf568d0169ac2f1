/*
 * Registry of the known tournament descriptors, keyed by id so that lookups such as resolving the
 * active tournament id from settings can find them.
 */
package ixlavik.tournaments

import ixlavik.tournaments.impl.ag.angerGames6
import ixlavik.tournaments.impl.at.allianceTournamentXX
import ixlavik.tournaments.impl.charityCup
import ixlavik.tournaments.impl.at.allianceTournamentXXI
import ixlavik.tournaments.impl.ag.angerGames7
import ixlavik.tournaments.impl.at.allianceTournamentXXII

/**
 * associateBy keeps the last descriptor if two share an id.
 */
val tournamentDescriptorById: Map<String, TournamentDescriptor> = listOf(
    angerGames6,
    allianceTournamentXX,
    charityCup,
    allianceTournamentXXI,
    angerGames7,
    allianceTournamentXXII,
).associateBy(TournamentDescriptor::id)
