/*
 * Pairs a composition ship with its fit as one value, with value equality and destructuring from
 * the data class.
 */
package ixlavik.ui.tournaments

import ixlavik.fitting.Fit
import ixlavik.tournaments.Composition

data class ShipAndFit(
    val ship: Composition.Ship,
    val fit: Fit
)
