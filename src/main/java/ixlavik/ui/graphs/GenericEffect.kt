package ixlavik.ui.graphs

/** Represents a generic object like an ewar module, weapon, etc. which has a strength, optimal range and falloff. */
internal data class GenericEffect(val strength: Double, val optimalRange: Double, val falloffRange: Double)
