package ixlavik.fitting

import eve.data.AttributeModifier
import eve.data.AttributeModifier.Domain
import eve.data.AttributeModifier.Operation
import eve.data.EveItemType
import eve.data.RepairedLayer
import eve.data.types.DroneType
import eve.data.types.ModuleType
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Module
import kotlin.math.abs

/**
 * What a module or drone does to the fit it targets beyond modifying its attributes: it drains or
 * fills its capacitor, or repairs one of its defense layers. Each is read from the attribute whose
 * value is the amount per cycle.
 */
internal enum class ProjectedAction(val attributeName: String, val isAssistive: Boolean, val layer: RepairedLayer? = null) {
    ENERGY_NEUTRALIZATION("energyNeutralizerAmount", isAssistive = false),
    /** Energy drain: the transfer amount, taken from the target (by types with the nosferatu effect). */
    ENERGY_DRAIN("powerTransferAmount", isAssistive = false),
    /**
     * This shares powerTransferAmount with ENERGY_DRAIN. projectedActionsOf keeps only one of the
     * two, depending on whether the type has the nosferatu effect.
     */
    CAPACITOR_TRANSFER("powerTransferAmount", isAssistive = true),
    /**
     * Only entries with a layer are repairs. hpRepairedLocally and hpRepairedRemotely take the
     * first entry with a given layer, and throw if there is none.
     */
    SHIELD_REPAIR("shieldBonus", isAssistive = true, RepairedLayer.SHIELD),
    ARMOR_REPAIR("armorDamageAmount", isAssistive = true, RepairedLayer.ARMOR),
    STRUCTURE_REPAIR("structureDamageAmount", isAssistive = true, RepairedLayer.STRUCTURE),
}

/**
 * This is null when the data has no attribute by that name. Callers treat that like an absent or
 * zero value.
 */
private fun EngineData.valueOf(type: EveItemType, name: String): Double? =
    attribute(name)?.let { type.attributeValueAsDouble(it) }

/** The effect of types that drain their target's capacitor by their transfer amount. */
private const val NOSFERATU_EFFECT = "energyNosferatuFalloff"

/**
 * The actions the type performs on a target. Repairs are remote only for drones and for modules
 * with a range; a module without one repairs its own ship.
 */
internal fun EngineData.projectedActionsOf(type: EveItemType): List<ProjectedAction> {
    // Drones always count as ranged. A module counts as ranged if it has any maxRange value at
    // all, even zero.
    val ranged = type is DroneType || valueOf(type, "maxRange") != null
    val drains = type.effects.any { it.name == NOSFERATU_EFFECT }
    // An action is kept only if its amount is positive. Repairs also need the type to be ranged. A
    // drain needs the nosferatu effect, and a transfer needs its absence. Results follow enum
    // order.
    return ProjectedAction.entries.filter { action ->
        (valueOf(type, action.attributeName) ?: 0.0) > 0 && (action.layer == null || ranged) &&
            (action != ProjectedAction.ENERGY_DRAIN || drains) && (action != ProjectedAction.CAPACITOR_TRANSFER || !drains)
    }
}

/** The layer a module repairs on its own ship, or null if it is no local repairer. */
internal fun EngineData.locallyRepairedLayerOf(type: ModuleType): RepairedLayer? {
    // Any maxRange value, even zero, makes the module a remote repairer, so it repairs nothing
    // locally.
    if (valueOf(type, "maxRange") != null) return null
    // If a module has amounts for several layers, the first layer in enum order wins.
    return ProjectedAction.entries.firstOrNull { action ->
        action.layer != null && (valueOf(type, action.attributeName) ?: 0.0) > 0
    }?.layer
}

/** Whether ECM strength is among the type's attributes: it jams its target. */
internal fun EngineData.jams(type: EveItemType): Boolean =
    listOf("Radar", "Ladar", "Gravimetric", "Magnetometric").any { (valueOf(type, "scan${it}StrengthBonus") ?: 0.0) > 0 }

/**
 * Whether a modifier of the target helps it: it raises an attribute whose high values are good,
 * or lowers one whose low values are.
 */
private fun EngineData.isBeneficial(type: EveItemType, modifier: AttributeModifier): Boolean {
    // The magnitude is the type's value of the source attribute if there is one, otherwise the
    // modifier's constant. With neither, the modifier is not counted as helpful.
    val magnitude = modifier.sourceAttribute?.let { type.attributeValueAsDouble(it) } ?: modifier.value ?: return false
    // This says whether the modifier raises the attribute. A neutral value (0 to add, 1 to
    // multiply, 100 percent) counts as not raising. Operations not listed here are never counted
    // as helpful.
    val raises = when (modifier.operation) {
        Operation.ADD, Operation.ADD_PERCENT -> magnitude > 0
        Operation.SUBTRACT -> magnitude < 0
        Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY -> magnitude > 1
        Operation.POST_DIVIDE -> magnitude < 1
        Operation.MULTIPLY_PERCENT -> magnitude > 100
        else -> return false
    }
    // A rise helps when high values are good, and a fall helps when they are not.
    return raises == modifier.attribute.highIsGood
}

/** Whether the type's effects on a target help it (repairs, transfers, boosts). */
internal fun EngineData.isAssistiveType(type: EveItemType): Boolean {
    val actions = projectedActionsOf(type)
    // Types with a direct action or ECM are judged by their actions alone. So a jammer with no
    // assistive action is hostile, whatever its modifiers do.
    if (actions.isNotEmpty() || jams(type)) return actions.any { it.isAssistive }
    // Otherwise the type is assistive if any modifier on the target helps it.
    return type.effects.flatMap { it.modifiers }.filter { it.domain == Domain.TARGET }.any { isBeneficial(type, it) }
}

/** Whether the type has effects on a target fit. */
internal fun EngineData.isProjectedType(type: EveItemType): Boolean =
    type.effects.any { it.isProjected } || projectedActionsOf(type).isNotEmpty() || jams(type)

/** Whether the type is a command burst: it, or a charge it loads, applies warfare buffs. */
internal fun EngineData.isCommandBurstType(type: EveItemType): Boolean =
    valueOf(type, "warfareBuff1ID") != null || valueOf(type, "warfareBuff1Value") != null ||
        (type is ModuleType && eveData.chargesForModule(type).any { valueOf(it, "warfareBuff1ID") != null })

// Remote effects

/**
 * The source items whose target modifiers apply through the effect: its modules, their charges,
 * and its drone groups, each once per drone.
 */
internal fun RemoteEffect.projectingItems(): List<EveItem<*>> =
    affectingModules.filter { it.enabled }.flatMap { listOfNotNull(it, it.loadedCharge) } +
        affectingDrones.flatMap { group -> List(group.size) { group } }

/** The amount per second a module performs an action at while it is active, raised by its spool-up. */
internal fun Module.actionPerSecond(action: ProjectedAction): Double {
    // A missing attribute or a non-positive cycle time gives 0.
    val attribute = engine.data.attribute(action.attributeName) ?: return 0.0
    val duration = activationDuration.doubleValue.takeIf { it > 0 } ?: return 0.0
    // For example, 400 per 5000 ms cycle with a 0.5 spool-up bonus gives 400 × 1.5 × 1000 / 5000 =
    // 120 per second.
    return doubleProperty(attribute).doubleValue * (1 + spoolupBonus()) * 1000 / duration
}

/** The amount per second a drone group performs an action at. */
internal fun DroneGroup.actionPerSecond(action: ProjectedAction): Double = when (action) {
    ProjectedAction.ENERGY_NEUTRALIZATION -> energyNeutralizedPerSecond
    // Drones have no per-second rate for energy transfers here, so drains and transfers by drones
    // add 0.
    ProjectedAction.ENERGY_DRAIN, ProjectedAction.CAPACITOR_TRANSFER -> null
    ProjectedAction.SHIELD_REPAIR -> shieldHpBoostedPerSecond
    ProjectedAction.ARMOR_REPAIR -> armorHpRepairedPerSecond
    ProjectedAction.STRUCTURE_REPAIR -> structureHpRepairedPerSecond
} ?: 0.0

/** The modules of the effect that perform the action, active and enabled. */
internal fun RemoteEffect.modulesPerforming(action: ProjectedAction): List<Module> =
    affectingModules.filter { it.enabled && action in target.engine.data.projectedActionsOf(it.type) }

/** The amount per second the enabled effects of the fit perform the action at. */
internal fun Fit.incomingPerSecond(effects: List<RemoteEffect>, action: ProjectedAction): Double =
    effects.filter { it.enabled }.sumOf { effect ->
        effect.modulesPerforming(action).sumOf { it.actionPerSecond(action) } +
            effect.affectingDrones.filter { action in engine.data.projectedActionsOf(it.type) }.sumOf { it.actionPerSecond(action) }
    }

/** Hit points of the layer repaired per second by the fit's own active repairers. */
internal fun Fit.hpRepairedLocally(layer: RepairedLayer): Double {
    // This throws if no action repairs the layer.
    val action = ProjectedAction.entries.first { it.layer == layer }
    return modules.all
        .filter { it.enabled && it.state >= Module.State.ACTIVE && engine.data.locallyRepairedLayerOf(it.type) == layer }
        .sumOf { it.actionPerSecond(action) }
}

/** Hit points of the layer repaired per second by friendly fits, standalone modules and drones. */
internal fun Fit.hpRepairedRemotely(layer: RepairedLayer): Double =
    incomingPerSecond(remoteEffects.friendly.list, ProjectedAction.entries.first { it.layer == layer })

// Command bursts

/** A warfare buff applied to a fit by a burst module, with the buff's value property. */
internal class BurstBuff(val module: Module, val buffId: Int, val value: AttributeProperty<Double>, val context: RemoteEffect?)

/**
 * The buffs of the active bursts that apply to the fit: its own and those of the fits it has
 * (enabled) command effects from. A burst takes the buff ids from its charge (or its type), and
 * the values from its own properties, which its charge sets and skills and implants raise.
 */
internal fun Fit.burstBuffs(): List<BurstBuff> {
    val data = engine.data
    // The fit's own modules carry no remote context. Modules from command effects count only while
    // their effect is enabled.
    val sources = modules.all.map { it to null } + remoteEffects.command.list.filter { it.enabled }.flatMap { effect ->
        effect.affectingModules.map { it to effect }
    }
    return sources.flatMap { (module, context) ->
        if (!module.enabled || module.state < Module.State.ACTIVE) return@flatMap emptyList()
        val charge = module.loadedCharge
        (1..4).mapNotNull { slot ->
            val idName = "warfareBuff${slot}ID"
            val valueName = "warfareBuff${slot}Value"
            // The charge's buff id takes precedence. The module type's id is used when there is no
            // charge or the charge lacks it. An id of 0 or less marks an unused slot.
            val buffId = (charge?.let { data.valueOf(it.type, idName) } ?: data.valueOf(module.type, idName))?.toInt()
                ?.takeIf { it > 0 } ?: return@mapNotNull null
            // A slot is skipped if the data has no value attribute for it.
            val valueAttribute = data.attribute(valueName) ?: return@mapNotNull null
            // The value always comes from the module's property, never from the charge directly.
            BurstBuff(module, buffId, module.doubleProperty(valueAttribute), context)
        }
    }
}

/** The value of a buff on the fit: the strongest burst applying it wins; 0 when none does. */
internal fun Fit.buffValue(buffId: Int): Double =
    burstBuffs().filter { it.buffId == buffId }.map { it.value.doubleValue }.maxByOrNull { abs(it) } ?: 0.0

/**
 * The modifiers of the bursts on the fit's warfare buffs, and those of the buffs on the fit's
 * items. A buff's effect is the data's `warfareBuff<id>` effect; its modifiers apply with the
 * buff's value as their magnitude.
 */
internal fun Fit.warfareBuffModifiers(targetsOf: (EveItem<*>, ModifierSpec) -> List<EveItem<*>>): List<RoutedModifier> {
    // The bursts are computed once and reused for both passes.
    val buffs = burstBuffs()
    if (buffs.isEmpty()) return emptyList()
    return buildList {
        for (buff in buffs) {
            val buffProperty = warfareBuffs.buffValue(buff.buffId)
            // Every burst of a buff writes into the same buff property with SET_MAX_ABS. The
            // buff's modifiers then read that single property.
            add(RoutedModifier(buff.module, warfareBuffs, null, Operation.SET_MAX_ABS, buff.context, buffProperty) {
                buff.value.doubleValue
            })
        }
        // The ids are made distinct so that each buff's modifiers are added once, however many
        // bursts apply it. Bursts of the same buff don't stack.
        for (buffId in buffs.map { it.buffId }.distinct()) {
            // A buff with no matching effect in the data has no modifiers.
            val effect = engine.eveData.effects["warfareBuff$buffId"] ?: continue
            val buffProperty = warfareBuffs.buffValue(buffId)
            for (modifier in effect.modifiers) {
                for (target in targetsOf(warfareBuffs, ModifierSpec(Activation.ALWAYS, modifier))) {
                    // The magnitude is read when the modifier is evaluated, so it follows later
                    // changes to the bursts.
                    add(RoutedModifier(warfareBuffs, target, modifier.attribute, modifier.operation, null) { buffProperty.doubleValue })
                }
            }
        }
    }
}
