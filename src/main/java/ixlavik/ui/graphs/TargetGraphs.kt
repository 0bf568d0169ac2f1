/*
 * Builds graphs of weapon damage per second and of ECM jam chance over distance, for chosen fits
 * against chosen targets. Each weapon module is first sorted into a damage kind. That kind decides
 * which range and application formula scales its DPS at a distance, and drones count only within
 * the fit's drone control range. Target lists are mutable lists of graph sources that the panes
 * keep in memory. Each graph casts the list's entries to its own target type. The add-target rows
 * append virtual targets built from fields the user edits. A composition's graph loads each ship's
 * fit in an effect and can add a line for the composition's total.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.widgets.GraphLine
import compose.widgets.GridScope
import eve.data.SensorType
import eve.data.asDistance
import eve.data.asDps
import eve.data.fractionAsPercentageWithPrecisionAtMost
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.attributeValueOrNull
import ixlavik.fitting.damagePerSecond
import ixlavik.fitting.items.Module
import ixlavik.fitting.jamChance
import ixlavik.fitting.missileDamageFactor
import ixlavik.fitting.rangeEffectiveness
import ixlavik.fitting.turretChanceToHit
import ixlavik.tournaments.Composition
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.SingleLineText

private val Module.damageModuleKind: DamageModuleKind
    get() {
        val type = type
        // The first matching case wins. A turret is TURRET even if it has an optimal range. A
        // launcher whose loaded charge has no missile range, or that has no charge at all, counts
        // as BOMB_LAUNCHER.
        return when {
            type.usesTurretHardpoint -> DamageModuleKind.TURRET
            type.usesLauncherHardpoint -> if (loadedCharge?.missileRange != null) DamageModuleKind.MISSILE_LAUNCHER else DamageModuleKind.BOMB_LAUNCHER
            aoeRange != null -> DamageModuleKind.SMARTBOMB
            optimalRange != null -> DamageModuleKind.VORTON_PROJECTOR
            else -> DamageModuleKind.UNKNOWN
        }
    }

/** The damage per second the module deals to the target at the distance. */
private fun Module.damageTo(target: DamageTarget, distance: Double): Double {
    // A module with no positive DPS returns 0 before its kind is read.
    val dps = damagePerSecond().takeIf { it > 0 } ?: return 0.0
    val optimal = optimalRange?.doubleValue ?: 0.0
    val falloff = falloffRange?.doubleValue ?: 0.0
    return dps * when (damageModuleKind) {
        // Tracking falls back to 0 when missing, and the optimal signature radius falls back to
        // 40,000.
        DamageModuleKind.TURRET -> turretChanceToHit(
            distance, optimal, falloff, trackingSpeed?.doubleValue ?: 0.0, attributeValueOrNull("optimalSigRadius") ?: 40_000.0,
            target.signatureRadius, target.maxVelocity,
        )
        DamageModuleKind.MISSILE_LAUNCHER -> {
            // MISSILE_LAUNCHER is chosen only when the charge and its missile range are present,
            // so these non-null assertions hold.
            val charge = loadedCharge!!
            // Beyond the average missile range, damage is 0. Within it, damage is scaled by
            // explosion radius and velocity against the target's signature and speed.
            if (distance > charge.missileRange!!.averageRange) 0.0
            else missileDamageFactor(
                charge.missileExplosionRadius?.doubleValue ?: 0.0, charge.missileExplosionVelocity?.doubleValue ?: 0.0,
                charge.attributeValueOrNull("aoeDamageReductionFactor") ?: 1.0, target.signatureRadius, target.maxVelocity,
            )
        }
        // A smartbomb deals full damage up to its area range plus the target's radius. An area
        // range of 5,000 m and a radius of 200 m give full damage up to 5,200 m.
        DamageModuleKind.SMARTBOMB -> if (distance <= aoeRange!!.doubleValue + target.radius) 1.0 else 0.0
        DamageModuleKind.VORTON_PROJECTOR -> rangeEffectiveness(distance, optimal, falloff)
        // Bombs and unknown weapons count at full DPS at every distance.
        DamageModuleKind.BOMB_LAUNCHER, DamageModuleKind.UNKNOWN -> 1.0
    }
}

/** The damage per second the fit's active weapons and drones deal to the target at the distance. */
private fun Fit.damageTo(target: DamageTarget, distance: Double): Double {
    // Active drones add their full DPS up to the control range and nothing beyond it. The target
    // does not scale drone damage.
    val drones = if (distance > drones.controlRange.value) 0.0 else drones.all.filter { it.active }.sumOf { it.dps ?: 0.0 }
    return modules.all.sumOf { it.damageTo(target, distance) } + drones
}

/** The farthest distance at which the fit deals damage, to size the distance axis. */
private fun Fit.maxDamageRange(): Double = modules.all.filter { it.damagePerSecond() > 0 }.maxOfOrNull { module ->
    when (module.damageModuleKind) {
        // The axis extends to the missile's long range, although damage stops at the average
        // range.
        DamageModuleKind.MISSILE_LAUNCHER -> module.loadedCharge!!.missileRange!!.longRange
        DamageModuleKind.SMARTBOMB -> module.aoeRange!!.doubleValue
        else -> module.defaultModuleMaxDisplayedRange()
    }
}?.let { maxOf(it, if (drones.all.any { it.active }) drones.controlRange.value else 0.0) } ?: drones.controlRange.value

/**
 * The damage per second of each fit to each target over distance. With one target, each fit's line
 * has the fit's color; otherwise each line has its target's color, and the fits are told apart by
 * name.
 */
@Composable
private fun DamageGraph(
    fits: List<GraphFit>,
    targets: List<DamageTarget>,
    modifier: Modifier,
    extraLines: List<Pair<String, (Double) -> Double>> = emptyList(),
) {
    val totalColor = IxlavikTheme.colors.base().content
    // The axis falls back to 50 km when there are no fits or their range is 0.
    val maxDistance = (fits.maxOfOrNull { it.fit.maxDamageRange() } ?: 0.0).takeIf { it > 0 } ?: 50_000.0
    // One line is drawn per fit and target pair. With several targets, the line takes the target's
    // color, so names tell the fits apart.
    val lines = fits.flatMap { graphFit ->
        targets.map { target ->
            GraphLine(
                name = if (targets.size == 1) graphFit.name else "${graphFit.name} → ${target.name}",
                function = { distance: Double -> graphFit.fit.damageTo(target, distance) },
                lineStyle = if (targets.size == 1) graphFit.lineStyle else DamageTargetLineStyle(target),
            )
        }
    } + extraLines.map { (name, function) ->
        GraphLine(name, function, lineStyle = { density -> FixedLineStyle(density.defaultLineStyle(totalColor)) })
    }
    // Each line is sampled at 21 evenly spaced distances. With a 50 km axis, the samples are 2.5
    // km apart. The y axis reaches 10% above the highest sample, or 110 when no sample is
    // positive.
    val maxDamage = lines.maxOfOrNull { line -> (0..20).maxOf { line.function(maxDistance * it / 20) } }?.takeIf { it > 0 }
    BasicGraph(
        modifier,
        0.0..maxDistance,
        0.0..((maxDamage ?: 100.0) * 1.1),
        { it.asDistance() },
        { it.asDps(true) },
        lines = lines,
    )
}

/** The list of targets, with a row that adds a virtual target of the given signature radius and velocity. */
@Composable
private fun DamageTargetList(targets: MutableList<GraphSource>) {
    // There are two info columns, for signature radius and maximum velocity, between the name and
    // the remove button.
    GraphSourceList(
        title = "Targets",
        sources = targets,
        infoColumnWidths = listOf(GraphInfoColumnWidth, GraphInfoColumnWidth),
        infoCells = damageTargetInfoCells,
        infoHeaders = listOf(signatureRadiusLabel, maxVelocityLabel),
        addRow = {
            var signatureRadius by remember { mutableStateOf(40.0) }
            var maxVelocity by remember { mutableStateOf(0.0) }
            AddVirtualTargetRow(
                fields = {
                    GenericEffectField("Signature Radius (m)", signatureRadius) { signatureRadius = it }
                    GenericEffectField("Max. Velocity (m/s)", maxVelocity) { maxVelocity = it }
                },
                onAdd = { targets.add(DamageTarget.Virtual(nextGraphSourceColor(targets), signatureRadius, maxVelocity)) },
            )
        },
    )
}

/** A row with the fields of a virtual target and a button that adds it. */
@Composable
private fun GridScope.AddVirtualTargetRow(fields: @Composable () -> Unit, onAdd: () -> Unit) {
    row {
        // Four columns cover the name, the two info columns and the remove-button column of the
        // target list.
        cell(0, colSpan = 4) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                fields()
                IxlavikTheme.RaisedButtonWithText("Add Virtual Target", onClick = onAdd)
            }
        }
    }
}

/** The damage the chosen fits deal to the chosen targets (the ideal target at first). */
@Composable
fun DamageGraphPane(initialFitHandle: FitHandle?) {
    val color = IxlavikTheme.colors.base().content
    // The list starts with the ideal target. Only damage targets may be added, because each entry
    // is cast to DamageTarget.
    val targets = remember { mutableStateListOf<GraphSource>(DamageTarget.Ideal(color)) }
    FitsGraphPane(initialFitHandle) { fits, modifier ->
        Column(modifier) {
            DamageGraph(fits, targets.map { it as DamageTarget }, Modifier.weight(1f).fillMaxWidth())
            DamageTargetList(targets)
        }
    }
}

/**
 * The damage graph of a composition: each of its active fitted ships, and all of them together
 * (each counted as many times as the composition has it).
 */
@Composable
fun CompositionDamageGraphContent(composition: Composition) {
    // The loaded fits with their ship counts are kept per composition, so a new composition starts
    // with an empty list.
    val fits = remember(composition) { mutableStateListOf<Pair<GraphFit, Int>>() }
    val ships = composition.ships.filterNotNull().filter { it.active && (it.fitId != null) }
    // The effect restarts whenever any ship's fit id or amount changes.
    val shipKeys = ships.map { it.fitId to it.amountOrOne }
    LaunchedEffect(shipKeys) {
        // A ship whose fit id has no handle is skipped.
        val loaded = ships.mapNotNull { ship ->
            val handle = IxlavikContext.fits.handleById(ship.fitId!!) ?: return@mapNotNull null
            // The fit is taken from the callback. If graphFit is still unset when selectGraphFit
            // returns, the ship is left out.
            var graphFit: GraphFit? = null
            selectGraphFit({ graphFit = it }, nextGraphSourceColor(emptyList()), handle)
            graphFit?.let { it to ship.amountOrOne }
        }
        // The list is cleared only after every fit has loaded, so the graph keeps the old fits
        // until the new ones are ready.
        fits.clear()
        loaded.forEachIndexed { index, (graphFit, amount) ->
            val colored = GraphFit(nextGraphSourceColor(loaded.take(index).map { it.first }), graphFit.fitHandle, graphFit.fit)
            fits.add(colored to amount)
        }
    }
    val color = IxlavikTheme.colors.base().content
    val targets = remember { mutableStateListOf<GraphSource>(DamageTarget.Ideal(color)) }
    Column(Modifier.fillMaxSize()) {
        // The total sums each fit's damage to the first target only, multiplied by the ship's
        // amount. It is 0 when there are no targets.
        val total = "${composition.name} (total)" to { distance: Double ->
            fits.sumOf { (graphFit, amount) -> graphFit.fit.damageTo(targets.firstOrNull() as? DamageTarget ?: return@sumOf 0.0, distance) * amount }
        }
        DamageGraph(
            fits.map { it.first },
            targets.map { it as DamageTarget },
            Modifier.weight(1f).fillMaxWidth(),
            extraLines = if (fits.size > 1 && targets.isNotEmpty()) listOf(total) else emptyList(),
        )
        DamageTargetList(targets)
    }
}

/** The chance that each fit jams each target over distance. */
@Composable
private fun EcmEffectivenessGraph(fits: List<GraphFit>, targets: List<EcmTarget>, modifier: Modifier) {
    // ECM modules are the enabled, active ones with a positive jam chance against some sensor type
    // at strength 1 and distance 0.
    val ecmModules = fits.associateWith { graphFit ->
        graphFit.fit.modules.all.filter { module ->
            module.enabled && (module.state >= Module.State.ACTIVE) && SensorType.entries.any { module.jamChance(it, 1.0, 0.0) > 0 }
        }
    }
    // The axis follows the ECM modules' display ranges only. Drones do not widen it.
    val maxDistance = ecmModules.values.flatten().maxOfOrNull { it.defaultModuleMaxDisplayedRange() }?.takeIf { it > 0 } ?: 50_000.0
    val lines = fits.flatMap { graphFit ->
        targets.map { target ->
            val drones = graphFit.fit.drones.all.filter { it.active }
            // Jam chances combine as independent tries: the fit fails only if every module and the
            // drones fail. Chances of 0.5 and 0.5 give 1 − 0.25 = 0.75.
            GraphLine(
                name = if (targets.size == 1) graphFit.name else "${graphFit.name} → ${target.name}",
                function = { distance: Double ->
                    val moduleChances = ecmModules.getValue(graphFit).map {
                        it.jamChance(target.sensorType, target.sensorStrength, distance, target.ecmResistance)
                    }
                    val droneChance = if (distance > graphFit.fit.drones.controlRange.value) 0.0
                        else jamChance(target.sensorType, target.sensorStrength, drones, target.ecmResistance)
                    1 - (moduleChances + droneChance).fold(1.0) { acc, chance -> acc * (1 - chance) }
                },
                lineStyle = if (targets.size == 1) graphFit.lineStyle else { density -> FixedLineStyle(density.defaultLineStyle(target.color)) },
            )
        }
    }
    // The y axis is fixed at 0 to 1, and its labels are whole percentages.
    BasicGraph(modifier, 0.0..maxDistance, 0.0..1.0, { it.asDistance() }, { it.fractionAsPercentageWithPrecisionAtMost(0) }, lines = lines)
}

/** The chance the chosen fits jam the chosen targets (a virtual target at first). */
@Composable
fun EcmEffectivenessGraphPane(initialFitHandle: FitHandle?) {
    val color = IxlavikTheme.colors.base().content
    // The list starts with a virtual radar target of strength 20. Entries are cast to EcmTarget.
    val targets = remember { mutableStateListOf<GraphSource>(EcmTarget.Virtual(color, SensorType.RADAR, 20.0)) }
    FitsGraphPane(initialFitHandle) { fits, modifier ->
        Column(modifier) {
            EcmEffectivenessGraph(fits, targets.map { it as EcmTarget }, Modifier.weight(1f).fillMaxWidth())
            GraphSourceList(
                title = "Targets",
                sources = targets,
                infoColumnWidths = listOf(GraphInfoColumnWidth, GraphInfoColumnWidth),
                infoCells = ecmTargetInfoCells,
                infoHeaders = listOf({ SingleLineText("Sensor Type") }, sensorStrengthLabel),
                addRow = {
                    var sensorType by remember { mutableStateOf(SensorType.RADAR) }
                    var sensorStrength by remember { mutableStateOf(20.0) }
                    AddVirtualTargetRow(
                        fields = {
                            // A click moves on to the next sensor type
                            SingleLineText(
                                sensorType.displayName,
                                Modifier.clickable { sensorType = SensorType.entries[(sensorType.ordinal + 1) % SensorType.entries.size] },
                            )
                            GenericEffectField("Sensor Strength", sensorStrength) { sensorStrength = it }
                        },
                        onAdd = { targets.add(EcmTarget.Virtual(nextGraphSourceColor(targets), sensorType, sensorStrength)) },
                    )
                },
            )
        }
    }
}
