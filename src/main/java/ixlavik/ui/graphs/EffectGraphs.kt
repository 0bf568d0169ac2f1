package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import compose.widgets.GraphLine
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDistance
import eve.data.asHitpointsPerSecond
import eve.data.fractionAsPercentageWithPrecisionAtMost
import eve.data.toDecimalWithPrecisionAtMost
import eve.data.toDecimalWithSignificantDigitsAtMost
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.EveItem
import ixlavik.fitting.ProjectedAction
import ixlavik.fitting.attributeValueOrNull
import ixlavik.fitting.actionPerSecond
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Module
import ixlavik.fitting.projectedActionsOf
import ixlavik.fitting.rangeEffectiveness
import ixlavik.ui.Checkbox
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText
import ixlavik.ui.TextField
import kotlin.math.abs

/** The value of an attribute of the item, or 0 when it has none. */
private fun EveItem<*>.attributeValue(name: String): Double = attributeValueOrNull(name) ?: 0.0

/** Whether the module acts on a target at a range (rather than on its own ship). */
private val Module.isRanged: Boolean
    get() = optimalRange != null

/**
 * A missing optimal or falloff range counts as 0.
 */
private fun Module.rangeEffectivenessAt(distance: Double) =
    rangeEffectiveness(distance, optimalRange?.doubleValue ?: 0.0, falloffRange?.doubleValue ?: 0.0)

/** The reduction of a missile's velocity by a guidance disruptor at the distance, as a fraction. */
fun missileVelocityReduction(module: Module, distance: Double): Double =
    -module.attributeValue("missileVelocityBonus") / 100 * module.rangeEffectivenessAt(distance)

/** The reduction of a missile's flight time by a guidance disruptor at the distance, as a fraction. */
fun missileFlightTimeReduction(module: Module, distance: Double): Double =
    -module.attributeValue("explosionDelayBonus") / 100 * module.rangeEffectivenessAt(distance)

/** The distance up to which a graph shows the module's effect: its optimal range plus three falloffs. */
fun Module.defaultModuleMaxDisplayedRange(): Double {
    val optimal = optimalRange?.doubleValue ?: 0.0
    val falloff = falloffRange?.doubleValue ?: 0.0
    // For example, 10 km optimal with 5 km falloff gives 25 km. Without falloff, 10 km optimal
    // gives 15 km.
    return if (falloff > 0) optimal + 3 * falloff else optimal * 1.5
}

/**
 * An effect that the active modules and drones of a fit have on a target at a distance.
 * [moduleEffect] is a module's effect at a distance (0 for modules without it) and [droneEffect] a
 * drone's (drones act fully within the fit's drone control range). With [compounds], effects are
 * fractions (e.g. -0.5 halves a value) that compound, and the result is the total change; otherwise
 * they are amounts that add up.
 */
private class RangeEffect(
    val valueFormat: (Double) -> String,
    val compounds: Boolean,
    val droneEffect: (DroneGroup) -> Double = { 0.0 },
    val moduleEffect: (Module, Double) -> Double,
) {
    // controlRange is fixed per computation, and every drone effect beyond it is dropped.
    fun computation(controlRange: Double) = object : CumulativeEffectComputation {
        override fun atDistance(modules: List<Module>, drones: List<DroneGroup>, distance: Double): Double {
            val moduleEffects = modules.map { moduleEffect(it, distance) }
            // Each drone of a group adds its own entry, so a group of 5 counts 5 times.
            val droneEffects = if (distance > controlRange) emptyList() else drones.flatMap { group -> List(group.size) { droneEffect(group) } }
            val effects = moduleEffects + droneEffects
            // When compounding, two -0.5 webs give 0.5 × 0.5 = 0.25, a change of -0.75, shown as
            // 0.75. abs keeps reductions positive for the graph's y range, which starts at 0.
            return if (compounds) abs(effects.fold(1.0) { acc, f -> acc * (1 + f) } - 1) else effects.sum()
        }
    }

    /** The active modules of the fit with this effect at some distance. */
    fun modulesOf(graphFit: GraphFit): List<Module> = graphFit.fit.modules.all.filter {
        // An effect at distance 0 is the test for having the effect at all. Disabled modules and
        // modules below ACTIVE are left out.
        it.enabled && (it.state >= Module.State.ACTIVE) && (moduleEffect(it, 0.0) != 0.0)
    }

    fun dronesOf(graphFit: GraphFit, includeDrones: Boolean): List<DroneGroup> =
        if (!includeDrones) emptyList() else graphFit.fit.drones.all.filter { it.active && (droneEffect(it) != 0.0) }
}

/** A ranged module's fraction change of the attribute, e.g. -0.5 for a bonus of -50%. */
private fun rangedBonus(attributeName: String, sign: Int): (Module, Double) -> Double = { module, distance ->
    val bonus = module.attributeValue(attributeName) / 100
    if (!module.isRanged || (bonus * sign <= 0)) 0.0 else bonus * module.rangeEffectivenessAt(distance)
}

/**
 * Drone bonuses get no range scaling and no sign filter. For example, -20 gives -0.2.
 */
private fun droneBonus(attributeName: String): (DroneGroup) -> Double = { it.attributeValue(attributeName) / 100 }

/**
 * Only actions the module's type performs count. Their per-second amounts are added up before
 * scaling by range.
 */
private fun projectedAmount(vararg actions: ProjectedAction): (Module, Double) -> Double = { module, distance ->
    val performed = module.engine.data.projectedActionsOf(module.type)
    if (!module.isRanged) 0.0
    else actions.filter { it in performed }.sumOf { module.actionPerSecond(it) } * module.rangeEffectivenessAt(distance)
}

/**
 * The group's total per second is split per drone, because atDistance counts each drone of the
 * group. A group of 5 with 100 per second gives 20, which is added back 5 times. coerceAtLeast(1)
 * keeps an empty group from dividing by zero.
 */
private fun droneAmount(vararg actions: ProjectedAction): (DroneGroup) -> Double = { group ->
    val performed = group.engine.data.projectedActionsOf(group.type)
    actions.filter { it in performed }.sumOf { group.actionPerSecond(it) } / group.size.coerceAtLeast(1)
}

private val percentFormat = { value: Double -> value.fractionAsPercentageWithPrecisionAtMost(1) }

private val RemoteRepairsEffect = RangeEffect(
    valueFormat = { it.asHitpointsPerSecond() },
    compounds = false,
    droneEffect = droneAmount(ProjectedAction.SHIELD_REPAIR, ProjectedAction.ARMOR_REPAIR, ProjectedAction.STRUCTURE_REPAIR),
    moduleEffect = projectedAmount(ProjectedAction.SHIELD_REPAIR, ProjectedAction.ARMOR_REPAIR, ProjectedAction.STRUCTURE_REPAIR),
)

/**
 * Modules count both neutralization and drain, while drones count only neutralization.
 */
private val EnergyNeutralizationEffect = RangeEffect(
    valueFormat = { it.asCapacitorEnergyPerSecond() },
    compounds = false,
    droneEffect = droneAmount(ProjectedAction.ENERGY_NEUTRALIZATION),
    moduleEffect = projectedAmount(ProjectedAction.ENERGY_NEUTRALIZATION, ProjectedAction.ENERGY_DRAIN),
)

/**
 * Sign -1 counts only negative speedFactor values, i.e. slowdowns, and rangedBonus gives 0 for the
 * rest.
 */
private val WebificationEffect = RangeEffect(percentFormat, true, droneBonus("speedFactor"), rangedBonus("speedFactor", -1))

private val TargetingRangeDampeningEffect =
    RangeEffect(percentFormat, true, droneBonus("maxTargetRangeBonus"), rangedBonus("maxTargetRangeBonus", -1))

private val ScanResolutionDampeningEffect =
    RangeEffect(percentFormat, true, droneBonus("scanResolutionBonus"), rangedBonus("scanResolutionBonus", -1))

private val TurretRangeDisruptionEffect =
    RangeEffect(percentFormat, true, droneBonus("maxRangeBonus"), rangedBonus("maxRangeBonus", -1))

/** Missile range is velocity times flight time, so both reductions shorten it. */
private val MissileRangeDisruptionEffect = RangeEffect(percentFormat, true) { module, distance ->
    if (!module.isRanged) 0.0
    else (1 - MissileVelocityReductionFunction(module, distance)) * (1 - MissileFlightTimeReductionFunction(module, distance)) - 1
}

/**
 * Sign 1 counts only signature radius increases.
 */
private val TargetPaintingEffect =
    RangeEffect(percentFormat, true, droneBonus("signatureRadiusBonus"), rangedBonus("signatureRadiusBonus", 1))

/** The graph of [effect] over distance, one line per fit. */
@Composable
private fun RangeEffectGraph(
    fits: List<GraphFit>,
    effect: RangeEffect,
    modifier: Modifier,
    includeDrones: Boolean = true,
) {
    val computations = fits.map { graphFit ->
        val modules = effect.modulesOf(graphFit)
        val drones = effect.dronesOf(graphFit, includeDrones)
        val controlRange = graphFit.fit.drones.controlRange.value
        // Each entry holds the fit, its value at a distance, and how far its graph should reach.
        // With drones, the reach is at least 10% past the control range, so the cut-off there
        // shows.
        Triple(graphFit, { distance: Double -> effect.computation(controlRange).atDistance(modules, drones, distance) },
            (modules.maxOfOrNull(ModuleMaxDisplayedRangeFunction) ?: 0.0).coerceAtLeast(if (drones.isEmpty()) 0.0 else controlRange * 1.1))
    }
    // The distance range falls back to 50 km when no fit has a range to show.
    val maxDistance = computations.maxOfOrNull { it.third }?.takeIf { it > 0 } ?: 50_000.0
    // The y range is 10% above the highest value at distance 0. It is 1.0 when no fit has a
    // positive value there.
    val maxValue = computations.maxOfOrNull { (_, valueAt, _) -> valueAt(0.0) }?.takeIf { it > 0 }?.let { it * 1.1 } ?: 1.0
    val lines = computations.map { (graphFit, valueAt, _) ->
        GraphLine(graphFit.name, valueAt, 1f, lineStyle = graphFit.lineStyle)
    }
    BasicGraph(modifier, 0.0..maxDistance, 0.0..maxValue, distanceFormatter, effect.valueFormat, lines = lines)
}

private val distanceFormatter = { it: Double -> it.asDistance() }

@Composable
private fun RangeEffectGraphPane(initialFitHandle: FitHandle?, effect: RangeEffect) {
    FitsGraphPane(initialFitHandle) { fits, modifier -> RangeEffectGraph(fits, effect, modifier) }
}

@Composable
fun RemoteRepairsGraphPane(initialFitHandle: FitHandle?) = RangeEffectGraphPane(initialFitHandle, RemoteRepairsEffect)

@Composable
fun EnergyNeutralizationGraphPane(initialFitHandle: FitHandle?) = RangeEffectGraphPane(initialFitHandle, EnergyNeutralizationEffect)

/** Web drones count only while the "include drones" setting is on. */
@Composable
fun WebificationGraphPane(initialFitHandle: FitHandle?) {
    // The setting is read and written through this delegate, so the checkbox changes the setting
    // itself.
    var includeDrones by IxlavikContext.settings.graphs.includeWebDrones
    FitsGraphPane(initialFitHandle) { fits, modifier ->
        Column(modifier) {
            RangeEffectGraph(fits, WebificationEffect, Modifier.weight(1f).fillMaxWidth(), includeDrones)
            Row(
                modifier = Modifier.padding(horizontal = IxlavikTheme.spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IxlavikTheme.Checkbox(isChecked = includeDrones, onCheckedChange = { includeDrones = it })
                SingleLineText("Include drones")
            }
        }
    }
}

@Composable
fun TargetingRangeDampeningGraphPane(initialFitHandle: FitHandle?) = RangeEffectGraphPane(initialFitHandle, TargetingRangeDampeningEffect)

@Composable
fun ScanResolutionDampeningGraphPane(initialFitHandle: FitHandle?) = RangeEffectGraphPane(initialFitHandle, ScanResolutionDampeningEffect)

@Composable
fun TurretRangeDisruptionGraphPane(initialFitHandle: FitHandle?) = RangeEffectGraphPane(initialFitHandle, TurretRangeDisruptionEffect)

@Composable
fun MissileRangeDisruptionGraphPane(initialFitHandle: FitHandle?) = RangeEffectGraphPane(initialFitHandle, MissileRangeDisruptionEffect)

@Composable
fun TargetPaintingGraphPane(initialFitHandle: FitHandle?) = RangeEffectGraphPane(initialFitHandle, TargetPaintingEffect)

/**
 * The strength over distance of an effect of the user's choosing, given its strength, optimal
 * range and falloff.
 */
@Composable
fun GenericEffectGraphPane() {
    // The defaults are strength 100, optimal 10 km and falloff 5 km.
    var effect by remember { mutableStateOf(GenericEffect(strength = 100.0, optimalRange = 10_000.0, falloffRange = 5_000.0)) }
    Column(Modifier.fillMaxSize()) {
        val line = GraphLine(
            "Effect",
            { distance: Double -> effect.strength * rangeEffectiveness(distance, effect.optimalRange, effect.falloffRange) },
            1f,
            lineStyle = { density: Density -> FixedLineStyle(density.defaultLineStyle(Color(0xFF2F80ED))) },
        )
        // The defaults give 10 + 3 × 5 = 25 km. The range falls back to 10 km when both ranges are
        // 0.
        val maxDistance = (effect.optimalRange + 3 * effect.falloffRange).takeIf { it > 0 } ?: 10_000.0
        // A strength of 0 still gets a y range of 0 to 1.1.
        BasicGraph(
            Modifier.weight(1f).fillMaxWidth(),
            0.0..maxDistance,
            0.0..(effect.strength.takeIf { it > 0 } ?: 1.0) * 1.1,
            distanceFormatter,
            { it.toDecimalWithSignificantDigitsAtMost(3) },
            lines = listOf(line),
        )
        Row(
            modifier = Modifier.padding(IxlavikTheme.spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
        ) {
            GenericEffectField("Strength", effect.strength) { effect = effect.copy(strength = it) }
            GenericEffectField("Optimal (m)", effect.optimalRange) { effect = effect.copy(optimalRange = it) }
            GenericEffectField("Falloff (m)", effect.falloffRange) { effect = effect.copy(falloffRange = it) }
        }
    }
}

/** A field editing a non-negative number; text that is no such number is kept but not applied. */
@Composable
internal fun GenericEffectField(label: String, value: Double, onValueChange: (Double) -> Unit) {
    // value is read only on first composition; after that, the text comes from typing.
    var text by remember { mutableStateOf(value.toDecimalWithPrecisionAtMost(2)) }
    IxlavikTheme.TextField(
        text = text,
        onTextChange = { newText ->
            text = newText
            newText.toDoubleOrNull()?.takeIf { it >= 0 && it.isFinite() }?.let(onValueChange)
        },
        modifier = Modifier.width(150.dp),
        label = { SingleLineText(label) },
        singleLine = true,
    )
}
