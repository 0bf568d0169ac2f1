/*
 * Keeps each graph pane and a few grid and row renderers as composable lambdas stored in top-level
 * values. A top-level value is created once, so every caller that passes one of these renderers
 * gets the same object each time. The pane lambdas take the fit handle chosen by the graphs window
 * and forward it to the matching pane. The generic effect pane ignores the fit. The last three
 * values draw graph source rows, the "Add fit" cell and the entries of the fit selector.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import compose.Text
import compose.localTextStyle
import compose.widgets.GridScope

import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.shortName

/**
 * This value and each pane value up to the lock time one only forwards its fit handle, unchanged,
 * to the pane composable of the same name.
 */
internal val damageGraphPane: @Composable (FitHandle) -> Unit = {
    DamageGraphPane(it)
}

internal val remoteRepairsGraphPane: @Composable (FitHandle) -> Unit = {
    RemoteRepairsGraphPane(it)
}

internal val energyNeutralizationGraphPane: @Composable (FitHandle) -> Unit = {
    EnergyNeutralizationGraphPane(it)
}

internal val ecmEffectivenessGraphPane: @Composable (FitHandle) -> Unit = {
    EcmEffectivenessGraphPane(it)
}

internal val webificationGraphPane: @Composable (FitHandle) -> Unit = {
    WebificationGraphPane(it)
}

internal val targetingRangeDampeningGraphPane: @Composable (FitHandle) -> Unit = {
    TargetingRangeDampeningGraphPane(it)
}

internal val scanResolutionDampeningGraphPane: @Composable (FitHandle) -> Unit = {
    ScanResolutionDampeningGraphPane(it)
}

internal val turretRangeDisruptionGraphPane: @Composable (FitHandle) -> Unit = {
    TurretRangeDisruptionGraphPane(it)
}

internal val missileRangeDisruptionGraphPane: @Composable (FitHandle) -> Unit = {
    MissileRangeDisruptionGraphPane(it)
}

internal val targetPaintingGraphPane: @Composable (FitHandle) -> Unit = {
    TargetPaintingGraphPane(it)
}

internal val capacitorLevelGraphPane: @Composable (FitHandle) -> Unit = {
    CapacitorLevelGraphPane(it)
}

internal val capacitorRegenerationGraphPane: @Composable (FitHandle) -> Unit = {
    CapacitorRegenerationGraphPane(it)
}

internal val shieldRegenerationGraphPane: @Composable (FitHandle) -> Unit = {
    ShieldRegenerationGraphPane(it)
}

internal val speedGraphPane: @Composable (FitHandle) -> Unit = {
    SpeedGraphPane(it)
}

internal val distanceTravelledGraphPane: @Composable (FitHandle) -> Unit = {
    DistanceTravelledGraphPane(it)
}

internal val lockTimeGraphPane: @Composable (FitHandle) -> Unit = {
    LockTimeGraphPane(it)
}

// The generic effect graph does not depend on the fit
internal val genericEffectGraphPane: @Composable (FitHandle) -> Unit = {
    GenericEffectGraphPane()
}

// Adds no extra content to graph source rows
internal val graphSourceRow: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit = { _, _ ->
}

/**
 * Draws one line of extra-light text and cuts overflow with an ellipsis, so a narrow grid column
 * keeps the cell one row tall.
 */
internal val addFitCell: @Composable GridScope.GridCellScope.() -> Unit = {
    Text(
        "Add fit",
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = LocalTextStyle.current.copy(fontWeight = FontWeight.ExtraLight)
    )
}

/**
 * The String argument is ignored. The label comes only from the fit handle and the ship type it
 * points to.
 */
internal val fitSelectorRow: @Composable RowScope.(FitHandle, String) -> Unit = { fitHandle, _ ->
    Row(
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The ship type is looked up once from the fit's ship type id and used for both the icon
        // and the label, so they cannot disagree.
        val shipType = IxlavikContext.eveData.shipType(fitHandle.shipTypeId)

        Icons.EveItemType(shipType, modifier = Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
        // Shows the fit name, then the ship type's short name in parentheses, on one ellipsized
        // line.
        Text(
            "${fitHandle.name} (${shipType.shortName()})",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = localTextStyle()
        )
    }
}
