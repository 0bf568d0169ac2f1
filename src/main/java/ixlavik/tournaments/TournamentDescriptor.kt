/*
 * Immutable description of one tournament: its identity, display names, optional icon and winner,
 * and a factory that builds its rules from EveData.
 */
package ixlavik.tournaments

import androidx.compose.runtime.Immutable
import eve.data.EveData
import org.jetbrains.compose.resources.DrawableResource

@Immutable
class TournamentDescriptor(
    val id: String,
    val name: String,
    val shortName: String,
    val icon: DrawableResource? = null,
    val suggestedFitTag: String? = id,
    val rulesFactory: (EveData) -> TournamentRules,

    val compositionsWindowTitle: String = "Compositions",
    val winner: String? = null,
)
