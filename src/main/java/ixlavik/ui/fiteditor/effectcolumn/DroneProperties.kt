/*
 * Defines the effect rows the drone effect column can show. Each row pairs a getter, which reads a
 * value from a DroneGroup and sometimes from the Fit passed in, with a DroneEffectFormat that
 * turns that value into text. DronePropertyEffectSource.valueOrMissingText runs the getter, stops
 * with null when it yields nothing, and otherwise hands the value, the group and the cell-display
 * flag to the format. Most formats forward the value and flag to a lambda. MultiplicativePercent
 * instead compounds a per-drone bonus over the group size, and JamChance shows an unsigned
 * fraction.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.DamageType
import eve.data.MiningInfo
import eve.data.SensorType
import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDamage
import eve.data.asDps
import eve.data.asHitpointsPerSecond
import eve.data.asMinedAndWastedAmounts
import eve.data.asPercentage
import eve.data.asSensorStrength
import eve.data.asVolumePerHour
import eve.data.millisAsTimeSec
import eve.data.utils.valueByEnum
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.jamChance
import kotlin.math.pow

/**
 * Container for the drone property effect sources shown in the drone effect column.
 */
@Suppress("MemberVisibilityCanBePrivate")
object DroneProperties {
	/**
	 * fromProperty unwraps the AttributeProperty value. MultiplicativePercent then scales it by
	 * the group's matching multiplier and compounds it over the drones. The next six bonus rows
	 * follow this same pattern with their own property and multiplier.
	 */
	val SIGNATURE_RADIUS_BONUS = DronePropertyEffectSource.fromProperty(
			DroneGroup::signatureRadiusBonus,
			friendlyName = "target signature radius",
			effectFormat = MultiplicativePercent(DroneGroup::signatureRadiusMultiplier)
	)

	val SPEED_FACTOR_BONUS = DronePropertyEffectSource.fromProperty(
			DroneGroup::speedFactorBonus,
			friendlyName = "target speed",
			effectFormat = MultiplicativePercent(DroneGroup::speedFactorMultiplier)
	)

	val TARGETING_RANGE_BONUS = DronePropertyEffectSource.fromProperty(
			DroneGroup::targetingRangeBonus,
			friendlyName = "target targeting range",
			effectFormat = MultiplicativePercent(DroneGroup::targetingRangeMultiplier)
	)

	val SCAN_RESOLUTION_BONUS = DronePropertyEffectSource.fromProperty(
			DroneGroup::scanResolutionBonus,
			friendlyName = "target scan resolution",
			effectFormat = MultiplicativePercent(DroneGroup::scanResolutionMultiplier)
	)

	val OPTIMAL_RANGE_BONUS = DronePropertyEffectSource.fromProperty(
			DroneGroup::optimalRangeBonus,
			friendlyName = "target optimal range",
			effectFormat = MultiplicativePercent(DroneGroup::optimalRangeMultiplier)
	)
	val FALLOFF_BONUS = DronePropertyEffectSource.fromProperty(
			DroneGroup::falloffBonus,
			friendlyName = "target falloff",
			effectFormat = MultiplicativePercent(DroneGroup::falloffMultiplier)
	)

	val TRACKING_SPEED_BONUS = DronePropertyEffectSource.fromProperty(
			DroneGroup::trackingSpeedBonus,
			friendlyName = "target tracking speed",
			effectFormat = MultiplicativePercent(DroneGroup::trackingSpeedMultiplier)
	)

	/**
	 * Shows the raw per-activation amount without a sign. The PROJECTED variant below scales the
	 * same amount by a fit's resistance.
	 */
	val ENERGY_NEUTRALIZED = DronePropertyEffectSource.fromProperty(
			DroneGroup::energyNeutralized,
			friendlyName = "energy neutralized per activation",
			effectFormat = Additive { value, _ -> value.asCapacitorEnergy(withSign = false) }
	)
	val PROJECTED_ENERGY_NEUTRALIZED = DronePropertyEffectSource(
			{ fit, droneGroup: DroneGroup ->
				droneGroup.energyNeutralized?.let {
					// Scales the amount by the energyNeutralizationResistance of the fit passed
					// in; for example, 100 with a resistance of 0.8 shows 80. A group with no
					// energyNeutralized yields null, so no row is produced.
					it.doubleValue * fit.electronicWarfare.energyNeutralizationResistance.doubleValue
				}
			},
			friendlyName = "energy neutralized per activation",
			effectFormat = Additive { value, _ -> value.asCapacitorEnergy(withSign = false) }
	)

	/**
	 * Uses the one-argument constructor because this value is read as a plain number rather than
	 * through an AttributeProperty.
	 */
	val ENERGY_NEUTRALIZED_PER_SECOND = DronePropertyEffectSource(
			DroneGroup::energyNeutralizedPerSecond,
			friendlyName = "energy neutralized",
			effectFormat = Additive { value, _ -> value.asCapacitorEnergyPerSecond(withSign = false) }
	)
	val PROJECTED_ENERGY_NEUTRALIZED_PER_SECOND = DronePropertyEffectSource(
			{ fit, droneGroup: DroneGroup ->
				droneGroup.energyNeutralizedPerSecond?.let {
					// Same resistance scaling as the per-activation row, applied to the per-second
					// rate.
					it * fit.electronicWarfare.energyNeutralizationResistance.doubleValue
				}
			},
			friendlyName = "energy neutralized",
			effectFormat = Additive { value, _ -> value.asCapacitorEnergyPerSecond(withSign = false) }
	)

	/**
	 * The duration is in milliseconds and is converted to seconds for display. It is
	 * NonCumulative, so the group size does not change it.
	 */
	val REGULAR_EFFECT_DURATION = DronePropertyEffectSource.fromProperty(
			DroneGroup::activationDuration,
			friendlyName = "duration",
			effectFormat = NonCumulative { duration, _ -> duration.millisAsTimeSec() }
	)


	/**
	 * HP row: the first asHitpointsPerSecond argument is false here and true in the EHP row that
	 * follows. Units are requested only for cell display.
	 */
	val SHIELD_HP_BOOST_RATE = DronePropertyEffectSource(
			DroneGroup::shieldHpBoostedPerSecond,
			friendlyName = "shield boosted",
			effectFormat = Additive { rate, cell -> rate.asHitpointsPerSecond(false, withUnits = cell) }
	)
	/**
	 * toEhp runs with the passed fit's shield as its receiver, so the converted rate depends on
	 * that fit's shield. A null boost rate skips the conversion and yields null.
	 */
	val SHIELD_EHP_BOOST_RATE = DronePropertyEffectSource(
			{ fit, droneGroup: DroneGroup ->
				with(fit.defenses.shield) { droneGroup.shieldHpBoostedPerSecond?.let { toEhp(it) } }
			},
			friendlyName = "shield boosted",
			effectFormat = Additive { ehp, cell -> ehp.asHitpointsPerSecond(true, withUnits = cell) }
	)

	val ARMOR_HP_REPAIR_RATE = DronePropertyEffectSource(
			DroneGroup::armorHpRepairedPerSecond,
			friendlyName = "armor repaired",
			effectFormat = Additive { rate, cell -> rate.asHitpointsPerSecond(false, withUnits = cell) }
	)
	/**
	 * Same conversion as the shield row, using the passed fit's armor.
	 */
	val ARMOR_EHP_REPAIR_RATE = DronePropertyEffectSource(
			{ fit, droneGroup: DroneGroup ->
				with(fit.defenses.armor) { droneGroup.armorHpRepairedPerSecond?.let { toEhp(it) } }
			},
			friendlyName = "armor repaired",
			effectFormat = Additive { ehp, cell -> ehp.asHitpointsPerSecond(true, withUnits = cell) }
	)

	val STRUCTURE_HP_REPAIR_RATE = DronePropertyEffectSource(
			DroneGroup::structureHpRepairedPerSecond,
			friendlyName = "structure repaired",
			effectFormat = Additive { rate, cell -> rate.asHitpointsPerSecond(false, withUnits = cell) }
	)
	/**
	 * Same conversion, using the passed fit's structure.
	 */
	val STRUCTURE_EHP_REPAIR_RATE = DronePropertyEffectSource(
			{ fit, droneGroup: DroneGroup ->
				with(fit.defenses.structure) { droneGroup.structureHpRepairedPerSecond?.let { toEhp(it) } }
			},
			friendlyName = "structure repaired",
			effectFormat = Additive { ehp, cell -> ehp.asHitpointsPerSecond(true, withUnits = cell) }
	)

	/**
	 * Cell display shows both the mined and wasted amounts, while the other display shows only the
	 * mined volume per hour.
	 */
	val MINING_INFO = DronePropertyEffectSource(
			DroneGroup::miningInfo,
			friendlyName = "mining yield",
			effectFormat = MiningInfoEffect { miningInfo, cell -> miningInfo.let {
				if (cell)
					it.asMinedAndWastedAmounts()
				else
					it.minedPerHour.asVolumePerHour(true, false)
			}}
	)
	/**
	 * Reads the same MiningInfo as MINING_INFO. When residuePerHour is null, the format returns
	 * null.
	 */
	val MINING_RESIDUE = DronePropertyEffectSource(
			DroneGroup::miningInfo,
			friendlyName = "mining residue",
			effectFormat = MiningInfoEffect { residue, _ ->
				residue.residuePerHour?.asVolumePerHour(true, false)
			}
	)

	/**
	 * DPS and volley are NonCumulative, so the format passes the getter's value through unchanged
	 * whatever the group size.
	 */
	val DPS = DronePropertyEffectSource(
			DroneGroup::dps,
			friendlyName = "damage per second",
			effectFormat = NonCumulative { dps, cell -> dps.asDps(cell) }
	)
	val VOLLEY = DronePropertyEffectSource(
			DroneGroup::volleyDamage,
			friendlyName = "volley damage",
			effectFormat = NonCumulative { volley, cell -> volley.asDamage(cell) }
	)
	/**
	 * valueByEnum builds one source per DamageType, and `it` is that type. Each source reads the
	 * type's share of the normalized volley pattern. For example, a share of 0.25 becomes 25.0 and
	 * is formatted with zero decimals; a share of exactly 0 produces no text.
	 */
	val DAMAGE_TYPE_PROPORTIONS = valueByEnum<DamageType, DronePropertyEffectSource<Double>> {
		DronePropertyEffectSource(
				{ _, drone: DroneGroup -> drone.volleyPattern?.normalized()?.get(it) },
				friendlyName = "${it.displayName.lowercase()} damage",
				effectFormat = NonCumulative { prop, _ ->
					if (prop == 0.0) null else prop.times(100).asPercentage(0)
				}
		)
	}

	/**
	 * Reads the strength for only the first SensorType entry, and the row name labels it as
	 * applying to each.
	 */
	val ECM_STRENGTH = DronePropertyEffectSource.fromProperty(
			{ drone: DroneGroup -> drone.ecmStrength[SensorType.entries.first()] },
			friendlyName = "jam strength, each",
			effectFormat = NonCumulative { strength, _ -> strength.asSensorStrength() }
	)

	/**
	 * Computes the jam chance against the passed fit with only this group in the list, so other
	 * drones do not contribute.
	 */
	val JAM_CHANCE = DronePropertyEffectSource(
			{ fit, drone: DroneGroup -> jamChance(fit, droneGroups = listOf(drone)) },
			friendlyName = "chance of a successful jam",
			effectFormat = JamChance
	)

	/** Creates an effect source for a fixed target sensor strength of the target. */
	fun ecmChance(targetSensorStrength: Double): DronePropertyEffectSource<Double> = DronePropertyEffectSource(
			getter = { _, droneGroup: DroneGroup ->
				jamChance(sensorType = SensorType.entries.first(), targetSensorStrength,
						droneGroups = listOf(droneGroup))
			},
			friendlyName = "chance vs. sensor strength $targetSensorStrength",
			effectFormat = JamChance
	)
}

/**
 * How the value of a drone property is shown for the drone group.
 */
sealed interface DroneEffectFormat<in T> {
	/**
	 * Implementations may return null when there is nothing to show; for example,
	 * MultiplicativePercent does so when the compounded effect is exactly zero.
	 */
	fun format(value: T, droneGroup: DroneGroup, isCellDisplay: Boolean): String?
}

/** A value the drones of the group add up to (the getter gives the group's value). */
class Additive(private val format: (Double, Boolean) -> String?) : DroneEffectFormat<Double> {
	/**
	 * droneGroup is ignored because the getter already supplies the group's value.
	 */
	override fun format(value: Double, droneGroup: DroneGroup, isCellDisplay: Boolean) = format(value, isCellDisplay)
}

/** A value that does not add up over the drones of the group, such as a duration. */
class NonCumulative(private val format: (Double, Boolean) -> String?) : DroneEffectFormat<Double> {
	/**
	 * Same forwarding as Additive; the two differ only in type, so callers can distinguish them.
	 */
	override fun format(value: Double, droneGroup: DroneGroup, isCellDisplay: Boolean) = format(value, isCellDisplay)
}

/**
 * A percentage bonus each drone applies to its target, scaled by the drone's [multiplier] (1 when
 * it has none); the drones' effects compound: (1 + bonus × multiplier / 100) ^ size - 1.
 */
class MultiplicativePercent(private val multiplier: (DroneGroup) -> AttributeProperty<Double>?) : DroneEffectFormat<Double> {
	/**
	 * Example: a bonus of 10 with a multiplier of 0.5 gives a factor of 1.05. With a group size of
	 * 3, 1.05^3 − 1 = 0.157625. A bonus of −10 with no multiplier and a size of 2 gives 0.9^2 − 1
	 * = −0.19.
	 */
	override fun format(value: Double, droneGroup: DroneGroup, isCellDisplay: Boolean): String? {
		// A missing multiplier counts as 1.0, so the raw bonus is used unchanged.
		val factor = 1 + value * (multiplier(droneGroup)?.doubleValue ?: 1.0) / 100
		// A net effect of exactly 0.0 returns null instead of formatted text.
		return (factor.pow(droneGroup.size) - 1).takeIf { it != 0.0 }?.fractionText(isCellDisplay)
	}
}

/** The group's mining yield. */
class MiningInfoEffect(private val format: (MiningInfo, Boolean) -> String?) : DroneEffectFormat<MiningInfo> {
	override fun format(value: MiningInfo, droneGroup: DroneGroup, isCellDisplay: Boolean) = format(value, isCellDisplay)
}

/** A chance (a fraction) of a successful jam. */
object JamChance : DroneEffectFormat<Double> {
	/**
	 * The chance is shown without a sign, unlike the signed bonus fractions.
	 */
	override fun format(value: Double, droneGroup: DroneGroup, isCellDisplay: Boolean) =
		value.fractionText(isCellDisplay, withSign = false)
}

/**
 * Shows a value of the drone group computed by [getter] (given the displayed fit) in [effectFormat].
 */
class DronePropertyEffectSource<T : Any>(
	private val getter: (Fit, DroneGroup) -> T?,
	friendlyName: String,
	private val effectFormat: DroneEffectFormat<T>
) : DisplayedEffectSource<DroneGroupInfo>(friendlyName) {
	/**
	 * Adapts a fit-independent getter by wrapping it in a lambda that ignores the Fit.
	 */
	constructor(
		getter: (DroneGroup) -> T?,
		friendlyName: String,
		effectFormat: DroneEffectFormat<T>
	) : this({ _, droneGroup -> getter(droneGroup) }, friendlyName, effectFormat)

	companion object {
		// A null property yields null from the getter, which makes valueOrMissingText return null.
		fun <T : Any> fromProperty(
			property: (DroneGroup) -> AttributeProperty<T>?,
			friendlyName: String,
			effectFormat: DroneEffectFormat<T>
		) = DronePropertyEffectSource({ _, droneGroup -> property(droneGroup)?.value }, friendlyName, effectFormat)
	}

	/**
	 * The getter runs against the group held in the DroneGroupInfo, with the fit supplied by the
	 * caller.
	 */
	override fun valueOrMissingText(fit: Fit, affectingItemInfo: DroneGroupInfo, isCellDisplay: Boolean): ValueOrMissing? {
		val droneGroup = affectingItemInfo.droneGroup
		// A null value returns before formatting, so formats never receive null.
		val value = getter(fit, droneGroup) ?: return null
		// The format's possibly-null text is passed to valueOr with null as its argument.
		return effectFormat.format(value, droneGroup, isCellDisplay).valueOr(null)
	}
}
