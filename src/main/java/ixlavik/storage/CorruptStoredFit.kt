package ixlavik.storage

/**
 * This [RuntimeException] should be thrown from a [FittingRepository] when it detects that a fit passed to it is invalid.
 */
class CorruptStoredFit(message: String) : IllegalArgumentException(message)
