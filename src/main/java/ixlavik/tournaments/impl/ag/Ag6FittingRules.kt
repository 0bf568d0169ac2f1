/*
 * Gives the Anger Games 6 rules their display name, with no other changes.
 */
package ixlavik.tournaments.impl.ag

data object Ag6FittingRules : AngerGamesFittingRules(
	displayName = "Anger Games 6"
)
