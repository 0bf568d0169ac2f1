/*
 * Lists the panes the graphs window can show. Each entry pairs a display title with composable
 * content that receives the fit to show first, which may be null. Through PaneDescriptor each
 * entry supplies a title and an icon, and the icon getter returns null for every pane.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.fits.FitHandle
import ixlavik.ui.widgets.PaneDescriptor

enum class GraphsWindowPane(
    override val title: String,
    val content: @Composable (initialDisplayedFit: FitHandle?) -> Unit,
) : PaneDescriptor {
    /**
     * Each lambda passes its nullable initial fit handle on to the matching pane composable.
     */
    Damage("Inflicted Damage", { DamageGraphPane(it) }),

    RemoteRepairs("Remote Repairs", { RemoteRepairsGraphPane(it) }),

    EnergyNeutralization("Energy Neutralization", { EnergyNeutralizationGraphPane(it) }),

    EcmEffectiveness("ECM Effectiveness", { EcmEffectivenessGraphPane(it) }),

    Webification("Webification", { WebificationGraphPane(it) }),

    TargetingRangeDampening("Targeting Range Dampening", { TargetingRangeDampeningGraphPane(it) }),

    ScanResolutionDampening("Scan Resolution Dampening", { ScanResolutionDampeningGraphPane(it) }),

    TurretRangeDisruption("Turret Range Disruption", { TurretRangeDisruptionGraphPane(it) }),

    MissileRangeDisruption("Missile Range Disruption", { MissileRangeDisruptionGraphPane(it) }),

    TargetPainting("Target Painting", { TargetPaintingGraphPane(it) }),

    CapacitorLevel("Capacitor Level", { CapacitorLevelGraphPane(it) }),

    CapacitorRegeneration("Capacitor Regeneration", { CapacitorRegenerationGraphPane(it) }),

    ShieldRegeneration("Shield Regeneration", { ShieldRegenerationGraphPane(it) }),

    Speed("Speed", { SpeedGraphPane(it) }),

    DistanceTravelled("Distance Travelled", { DistanceTravelledGraphPane(it) }),

    LockTime("Lock Time", { LockTimeGraphPane(it) }),

    /**
     * GenericEffect is the only entry whose content ignores the initial fit it is given.
     */
    GenericEffect("Generic Effect", { GenericEffectGraphPane() }),
    /**
     * This semicolon ends the entry list. It is required because the enum declares a member after
     * the entries.
     */
    ;

    override val icon: (@Composable (Modifier) -> Unit)?
        get() = null
}
