/*
 * Defines the doctrines mode as a tournament descriptor. Its rules pair doctrine composition rules
 * with fitting rules that allow boosters and environments.
 */
package ixlavik.tournaments

import ixlavik.sharedapp.generated.resources.Res
import ixlavik.sharedapp.generated.resources.doctrine

/**
 * Doctrines: compositions without tournament rules, with amounts of ships, fitted freely.
 */
val doctrinesDescriptor = TournamentDescriptor(
    id = "doctrines",
    name = "Doctrines",
    shortName = "Doctrines",
    icon = Res.drawable.doctrine,
    suggestedFitTag = null,
    rulesFactory = { TournamentRules(DoctrineCompositionRules, DoctrineFittingRules) },
    compositionsWindowTitle = "Doctrines",
)

/**
 * Both flags are true, so doctrine fits may use boosters and environments, as they may with no
 * tournament at all.
 */
private data object DoctrineFittingRules : FittingRules {
    override val areBoostersLegal: Boolean get() = true
    override val hasEnvironments: Boolean get() = true
}
