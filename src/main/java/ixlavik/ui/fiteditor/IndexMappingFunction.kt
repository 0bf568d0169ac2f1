package ixlavik.ui.fiteditor

/**
 * Returns a function mapping a key of [indexMapping] to its value, failing on keys missing from it.
 */
internal fun indexMappingFunction(indexMapping: Map<Int, Int>): (Int) -> Int = indexMapping::getValue
