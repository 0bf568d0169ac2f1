package ixlavik.storage

/**
 * This [RuntimeException] should be thrown by a [FittingRepository] when it detects that its internal data structure is invalid.
 */
class CorruptFitRepository(message: String) : IllegalStateException(message)
