package ixlavik.storage

/**
 * Exception indicating that we may currently be in an old version of the app, but a new version
 * exists.
 */
internal class PossibleAppDowngradeException: IllegalStateException("The fits file was written by a newer version of Ixlavik")
