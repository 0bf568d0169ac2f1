package ixlavik.fitting

import androidx.compose.runtime.mutableStateOf
import eve.data.DamageType
import eve.data.EveItemType
import eve.data.types.ChargeType
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Module

/**
 * An effect of a source fit on a target fit: command bursts, hostile electronic warfare or
 * friendly assistance. Its enabled state switches it off without removing it.
 */
class RemoteEffect internal constructor(
    val source: Fit,
    val target: Fit,
    internal val kind: Kind,
) : FitItemWithEnabledState {
    /**
     * The kind decides which source items act through the effect.
     */
    internal enum class Kind { COMMAND, HOSTILE, FRIENDLY }

    /**
     * The effect belongs to the target fit, and its enabled state is that fit's.
     */
    override val fit: Fit
        get() = target

    /**
     * New effects start enabled.
     */
    override val enabledState = mutableStateOf(true)

    /** The source fit's modules that act through this effect. */
    val affectingModules: List<Module>
        get() = source.modules.all.filter { module ->
            module.type.actsThrough(this) && module.state >= Module.State.ACTIVE
        }

    /** The source fit's drone groups that act through this effect. */
    val affectingDrones: List<DroneGroup>
        get() = if (kind == Kind.COMMAND) emptyList() else source.drones.all.filter { it.active && it.type.actsThrough(this) }

    /**
     * Command effects never include drones. A type that is both a command burst and projected
     * matches COMMAND and one of the other kinds.
     */
    private fun EveItemType.actsThrough(effect: RemoteEffect): Boolean {
        val data = source.engine.data
        return when (effect.kind) {
            Kind.COMMAND -> data.isCommandBurst(this)
            Kind.HOSTILE -> data.isProjected(this) && !data.isAssistive(this)
            Kind.FRIENDLY -> data.isProjected(this) && data.isAssistive(this)
        }
    }

    override fun toString() = "RemoteEffect($kind, $source -> $target)"
}

/** A standalone module projected onto a fit; the module lives in an auxiliary fit. */
class ModuleEffect internal constructor(
    val module: Module,
    internal val remoteEffect: RemoteEffect,
)

/** A standalone drone group projected onto a fit; the group lives in an auxiliary fit. */
class DroneEffect internal constructor(
    val droneGroup: DroneGroup,
    internal val remoteEffect: RemoteEffect,
)

/** Damage a fit receives, which makes up its incoming damage pattern. */
sealed class DamageEffect(override val fit: ixlavik.fitting.Fit) : FitItemWithEnabledState {
    /**
     * New damage effects start enabled.
     */
    override val enabledState = mutableStateOf(true)

    /** A given amount of damage per second of one type. */
    class ExactType internal constructor(
        fit: ixlavik.fitting.Fit,
        val damageType: DamageType,
        val damage: Double,
    ) : DamageEffect(fit)

    /** The damage of a number of ships of the source fit. */
    class Fit internal constructor(
        fit: ixlavik.fitting.Fit,
        val amount: Int,
        val source: ixlavik.fitting.Fit,
    ) : DamageEffect(fit)

    /**
     * The damage of [amount] rounds of the given ammo hitting each second: a charge has no rate of
     * fire of its own, and incoming damage is per second like that of fits and drones.
     */
    class Ammo internal constructor(
        fit: ixlavik.fitting.Fit,
        val amount: Int,
        val chargeType: ChargeType,
    ) : DamageEffect(fit)

    /** The damage of a group of drones, which lives in an auxiliary fit. */
    class Drone internal constructor(
        fit: ixlavik.fitting.Fit,
        val droneGroup: DroneGroup,
    ) : DamageEffect(fit)
}
