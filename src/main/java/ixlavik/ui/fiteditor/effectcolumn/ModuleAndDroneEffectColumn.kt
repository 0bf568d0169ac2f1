package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import eve.data.AttributeModifier
import eve.data.DamageType
import eve.data.asCapacitorEnergy
import eve.data.asDamage
import eve.data.asDps
import eve.data.asIntNumber
import eve.data.asSensorStrength
import eve.data.millisAsTimeSec
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.damagePerSecondByType
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.attributeName
import ixlavik.ui.widgets.TextAndTooltip

/**
 * One source per attribute the item's applied effects change on the other items of its fit, named
 * by the attribute; a resonance is shown as the resistance it gives. The fit's resource loads are
 * left out: the Power and CPU columns show them.
 */
internal fun AffectingItemInfo<*>.appliedEffectSources(): List<AppliedEffectSource> {
    val loads = with(fit.ship) { listOf(cpuLoad, powerLoad, calibrationLoad) }
    // Leaves out the item's own properties, properties with no attribute and the ship's load
    // properties. distinctBy keeps the first property of each attribute, so an attribute affected
    // on several items gets one row.
    return appliedEffects.keys
        .filter { (it.item != item) && (it.attribute != null) && (it !in loads) }
        .distinctBy { it.attribute }
        .map { appliedEffectSource(it) }
}

/** The source of the effects on [property], named by its attribute. */
private fun appliedEffectSource(property: AttributeProperty<*>) = AppliedEffectSource(
    property.attribute!!.displayName,
    property = { _, _ -> property },
    invertMagnitude = property.attribute.name.endsWith("Resonance"),
) { value, withSign, _ -> asIntNumber(value, withSign) }

/** The change the item makes to the damage per second of the fit's turrets or missiles. */
private val WEAPON_DPS_CHANGE = DpsEffectSource("weapon damage per second", "No weapons fitted") { fit, affected ->
    CommonEffectSources.anyAffectedModuleProperty(fit, affected) { it.attr("damageMultiplier")?.let(it::anyProperty) }
        ?: CommonEffectSources.anyAffectedChargeProperty(fit, affected) { charge ->
            DamageType.entries.firstNotNullOfOrNull { charge.attr(it.attributeName + "Damage")?.let(charge::anyProperty)?.takeIf { p -> p in affected } }
        }
}

/** The damage per second of [count] modules like the one loaded with the charge. */
private fun weaponDps(count: Int) = ChargePropertyEffectSource(
    { module.damagePerSecondByType().values.sum().takeIf { it > 0 }?.times(count) },
    "damage per second",
) { dps, isCellDisplay -> dps.asDps(isCellDisplay) }

/** A percentage of the module's own, when it has one. */
private fun ownPercentage(description: String, property: AttributeProperty<*>?) =
    property?.doubleValue?.asStandardPercentageNullIfZero(true, withSign = true)?.let { immediateEffectSource<ModuleInfo>(it, description) }

/**
 * The sources of a module's effect cell (of [count] such modules), in the order they are picked
 * for the cell: its damage, its change to the weapons', the effective hitpoints it adds, the effects
 * it projects onto a target, its command burst's effects on its own ship, then its applied effects.
 */
private fun moduleEffectSources(info: ModuleInfo, count: Int): List<DisplayedEffectSource<ModuleInfo>> {
    val module = info.module
    val fit = info.fit
    // Decides whether speedFactor reads as a change to the target's velocity or as the module's
    // own bonus. It also decides whether the three target dampening and painting rows are offered
    // at all.
    val projected = fit.engine.data.isProjected(module.type)
    val defenses = listOf<Pair<String, (Fit) -> ItemDefense>>("armor" to { it.defenses.armor }, "shield" to { it.defenses.shield })
    // Order matters: the cell shows the first source with a value. An effective-hitpoints row is
    // added for a layer only when the module affects that layer's hitpoints and every effect on
    // them is an addition; no effect, or any other operation, leaves the row out.
    return listOf(weaponDps(count), WEAPON_DPS_CHANGE, CommonEffectSources.DRONE_DAMAGE_MULTIPLIER) +
        defenses.filter { (_, defense) -> info.appliedEffects[defense(fit).hp]?.all { it.operation == AttributeModifier.Operation.ADD } == true }
            .map { (layer, defense) -> AbsoluteEhpEffectSource("$layer effective hitpoints", defense) } +
        listOfNotNull(
            ownPercentage(if (projected) "target max. velocity" else "max. velocity bonus", module.speedFactor),
            ownPercentage("target signature radius", TargetPainterEffectivenessProperty(module).takeIf { projected }),
            ownPercentage("target scan resolution", ScanResolutionDampeningProperty(module).takeIf { projected }),
            ownPercentage("target targeting range", TargetingRangeDampeningProperty(module).takeIf { projected }),
            ownPercentage("access difficulty", AccessDifficultyBonusProperty(module)),
            TargetingDelayAfterDecloakingProperty(module).doubleValue.takeIf { it > 0 }
                ?.let { immediateEffectSource(it.millisAsTimeSec(), "targeting delay after decloaking") },
        ) +
        info.commandBurstSources() +
        info.appliedEffectSources()
}

/** The effects of the module's command burst on the properties the buffs change on its own ship. */
private fun ModuleInfo.commandBurstSources(): List<DisplayedEffectSource<ModuleInfo>> {
    val buffs = fit.warfareBuffs
    // Every affected buff property is paired with every property the buffs change on the ship.
    // With two of each, that gives four sources.
    return appliedEffects.keys.filter { it.item == buffs }.flatMap { buff ->
        @Suppress("UNCHECKED_CAST")
        buffs.appliedEffectsByTargetProperty().keys.map { CommandBurstAppliedEffect({ buff as AttributeProperty<Double> }, appliedEffectSource(it)) }
    }
}

/**
 * The effect cell of a module row showing [count] modules like [module]: the value of the first of
 * its sources that has one, with each value in the tooltip; null when none has. Through
 * [remoteEffect], the cell shows what the module does to the effect's target, while it acts on it.
 */
internal fun displayedModuleEffect(module: Module, count: Int, remoteEffect: RemoteEffect? = null): TextAndTooltip? {
    // A module that does not take part in the remote effect gives no cell.
    if ((remoteEffect != null) && (module !in remoteEffect.affectingModules)) return null
    // Through a remote effect, the fit is the effect's target, and the applied effects are limited
    // to that effect.
    val info = ModuleInfo(remoteEffect?.target ?: module.fit, module, remoteEffect)
    return info.withoutMainSource(sources = moduleEffectSources(info, count))
}

/**
 * Rebuilt only when one of the three arguments changes. derivedStateOf re-evaluates when state
 * read during the computation changes.
 */
@Composable
fun rememberDisplayedModuleEffect(module: Module, count: Int, remoteEffect: RemoteEffect? = null): TextAndTooltip? =
    remember(module, count, remoteEffect) { derivedStateOf { displayedModuleEffect(module, count, remoteEffect) } }.value

/** The sources of a charge row's cell: the charge's damage, capacitor boost or probe strength. */
private val CHARGE_EFFECT_SOURCES: List<DisplayedEffectSource<ModuleInfo>> = buildList {
    // A charge without the damage attribute counts as 0 damage of that type.
    fun Charge.damage(type: DamageType) = attr(type.attributeName + "Damage")?.let { doubleProperty(it).doubleValue } ?: 0.0
    // The total comes first and only when above zero. Rows per damage type follow, each only for
    // types with damage.
    add(ChargePropertyEffectSource({ DamageType.entries.sumOf { damage(it) }.takeIf { it > 0 } }, "damage") { value, cell -> value.asDamage(cell) })
    for (type in DamageType.entries)
        add(ChargePropertyEffectSource({ damage(type).takeIf { it > 0 } }, "${type.displayNameLowercase} damage") { value, cell -> value.asDamage(cell) })
    add(ChargePropertyEffectSource({ fit.engine.data.capacitorBonusOf(type)?.takeIf { it > 0 } }, "capacitor boost") { value -> value.asCapacitorEnergy(withSign = true) })
    add(ChargePropertyEffectSource({ baseScanSensorStrength.doubleValue.takeIf { it > 0 } }, "scan strength") { value -> value.asSensorStrength() })
}

/**
 * Gives the effect cell of the row of the charge loaded into [module]: the charge's own values or
 * its command burst's effects, or else its applied effects (a script's on its module); null when it
 * has none.
 */
@Composable
fun rememberDisplayedChargeEffect(module: Module): TextAndTooltip? = remember(module) {
    // The charge's own values and the command burst effects come first. Only when none of them
    // gives a value does the cell fall back to the loaded charge's applied effects. With no charge
    // loaded, that fallback gives null.
    derivedStateOf {
        val info = ModuleInfo(module.fit, module)
        info.withoutMainSource(sources = CHARGE_EFFECT_SOURCES + info.commandBurstSources())
            ?: module.loadedCharge?.let { SelfFitAffectingItemInfo(it) }?.let { it.withoutMainSource(sources = it.appliedEffectSources()) }
    }
}.value

/** The sources of a drone group's cell, in the order they are picked for the cell. */
private val DRONE_EFFECT_SOURCES: List<DisplayedEffectSource<DroneGroupInfo>> = with(DroneProperties) {
    // DPS and volley are tried first, then the damage type proportions, then the remaining bonuses
    // and rates in the listed order.
    listOf(DPS, VOLLEY) + DAMAGE_TYPE_PROPORTIONS.values + listOf(
        SPEED_FACTOR_BONUS, SIGNATURE_RADIUS_BONUS, TARGETING_RANGE_BONUS, SCAN_RESOLUTION_BONUS,
        OPTIMAL_RANGE_BONUS, FALLOFF_BONUS, TRACKING_SPEED_BONUS, ECM_STRENGTH,
        ENERGY_NEUTRALIZED_PER_SECOND, ENERGY_NEUTRALIZED, SHIELD_HP_BOOST_RATE, ARMOR_HP_REPAIR_RATE,
        STRUCTURE_HP_REPAIR_RATE, MINING_INFO, MINING_RESIDUE, REGULAR_EFFECT_DURATION,
    )
}

/**
 * The effect cell of a drone group's row: the value of the first of its sources that has one, with
 * each value in the tooltip; null when none has.
 */
internal fun displayedDroneEffect(droneGroup: DroneGroup): TextAndTooltip? =
    DroneGroupInfo(droneGroup.fit, droneGroup).withoutMainSource(sources = DRONE_EFFECT_SOURCES)

@Composable
fun rememberDisplayedDroneEffect(droneGroup: DroneGroup): TextAndTooltip? =
    remember(droneGroup) { derivedStateOf { displayedDroneEffect(droneGroup) } }.value
