/*
 * Answers legality questions for optional tournament rules. A null receiver allows everything.
 * Ship legality depends on the kind of composition rules, and the implant, booster and environment
 * checks defer to the fitting rules.
 */
package ixlavik.tournaments

import eve.data.types.ImplantType
import eve.data.types.ShipType

// With no active tournament (null rules) everything is legal.

fun TournamentRules?.isShipLegal(shipType: ShipType): Boolean = when (val rules = this?.compositionRules) {
    // Doctrine rules restrict no ships, just like no tournament.
    null, DoctrineCompositionRules -> true
    is PointsCompositionRules -> rules.isShipLegal(shipType)
    is DraftCompositionRules -> rules.positions.any { shipType in it.legalShipTypes }
}

fun TournamentRules?.isImplantLegal(implantType: ImplantType): Boolean =
    (this == null) || fittingRules.isImplantLegal(implantType)

val TournamentRules?.areBoostersLegal: Boolean
    get() = (this == null) || fittingRules.areBoostersLegal

val TournamentRules?.hasEnvironments: Boolean
    get() = (this == null) || fittingRules.hasEnvironments

/**
 * Whether the composition is a doctrine (has no tournament rules).
 */
val Composition.isDoctrine: Boolean
    get() = tournament.isDoctrines

/**
 * Whether something is doctrines is decided only by the type of its composition rules; isDoctrine
 * on a composition relies on this.
 */
val Tournament.isDoctrines: Boolean
    get() = rules.compositionRules is DoctrineCompositionRules
