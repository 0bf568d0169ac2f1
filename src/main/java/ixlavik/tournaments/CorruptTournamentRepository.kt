package ixlavik.tournaments

/**
 * Thrown when a tournament repository is corrupt.
 */
class CorruptTournamentRepository(message: String) : IllegalArgumentException(message)
