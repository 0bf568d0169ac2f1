package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.fits.FitHandle
import ixlavik.ui.widgets.PaneDescriptor

/**
 * Each pane supplies a title and the composable graph it shows, given the fit to display first, or
 * null.
 */
enum class GraphsWindowPane(
    override val title: String,
    val content: @Composable (initialDisplayedFit: FitHandle?) -> Unit,
) : PaneDescriptor {
    Damage("Inflicted Damage", { Graph_Damage(it) }),

    RemoteRepairs("Remote Repairs", { Graph_RemoteRepairs(it) }),

    EnergyNeutralization("Energy Neutralization", { Graph_EnergyNeutralization(it) }),

    EcmEffectiveness("ECM Effectiveness", { Graph_EcmEffectiveness(it) }),

    Webification("Webification", { Graph_Webification(it) }),

    TargetingRangeDampening("Targeting Range Dampening", { Graph_TargetingRangeDampening(it) }),

    ScanResolutionDampening("Scan Resolution Dampening", { Graph_ScanResolutionDampening(it) }),

    TurretRangeDisruption("Turret Range Disruption", { Graph_TurretRangeDisruption(it) }),

    MissileRangeDisruption("Missile Range Disruption", { Graph_MissileRangeDisruption(it) }),

    TargetPainting("Target Painting", { Graph_TargetPainting(it) }),

    CapacitorLevel("Capacitor Level", { Graph_CapacitorLevel(it) }),

    CapacitorRegeneration("Capacitor Regeneration", { Graph_CapacitorRegeneration(it) }),

    ShieldRegeneration("Shield Regeneration", { Graph_ShieldRegeneration(it) }),

    Speed("Speed", { Graph_Speed(it) }),

    DistanceTravelled("Distance Travelled", { Graph_DistanceTravelled(it) }),

    LockTime("Lock Time", { Graph_LockTime(it) }),

    /**
     * Trailing entry; the semicolon below ends the entry list so members can follow.
     */
    GenericEffect("Generic Effect", { Graph_GenericEffect(it) }),
    ;

    /**
     * No pane has an icon; descriptors show the title only.
     */
    override val icon: (@Composable (Modifier) -> Unit)?
        get() = null
}
