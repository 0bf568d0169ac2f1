/*
 * Turns a fitted subsystem's type into the text for the fit editor's effect column.
 * `shortEffectDescription` picks a label through an ordered chain of type checks.
 * `displayedSubsystemFitResources` formats the slots the type adds.
 * `rememberDisplayedSubsystemEffect` wraps `displayedSubsystemEffect` in remembered derived state.
 * That function pairs the same label with per-type bonus sources via `withCellText`. The two
 * `when` chains test the same types in the same order, and a type that gets no label returns
 * before the second chain runs, so a new subsystem must be added to both.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

import eve.data.EveData
import eve.data.toString
import eve.data.typeid.isAcceleratedEjectionBay
import eve.data.typeid.isAdaptiveDefenseNode
import eve.data.typeid.isAmplificationNode
import eve.data.typeid.isAssaultOptimization
import eve.data.typeid.isAugmentedAntimatterReactor
import eve.data.typeid.isAugmentedDurability
import eve.data.typeid.isAugmentedFusionReactor
import eve.data.typeid.isAugmentedGravitonReactor
import eve.data.typeid.isAugmentedNuclearReactor
import eve.data.typeid.isAugmentedPlating
import eve.data.typeid.isChassisOptimization
import eve.data.typeid.isCovertReconfiguration
import eve.data.typeid.isDissolutionSequencer
import eve.data.typeid.isDroneSynthesisProjector
import eve.data.typeid.isElectronicEfficiencyGate
import eve.data.typeid.isEnergyParasiticComplex
import eve.data.typeid.isFrictionExtensionProcessor
import eve.data.typeid.isFuelCatalyst
import eve.data.typeid.isHybridEncodingPlatform
import eve.data.typeid.isHyperspatialOptimization
import eve.data.typeid.isImmobilityDrivers
import eve.data.typeid.isIntercalatedNanofibers
import eve.data.typeid.isInterdictionNullifier
import eve.data.typeid.isLauncherEfficiencyConfiguration
import eve.data.typeid.isLiquidCrystalMagnifiers
import eve.data.typeid.isLocalizedInjectors
import eve.data.typeid.isMagneticInfusionBasin
import eve.data.typeid.isNanobotInjector
import eve.data.typeid.isObfuscationManifold
import eve.data.typeid.isProjectileScopingArray
import eve.data.typeid.isSupplementalScreening
import eve.data.typeid.isSupportProcessor
import eve.data.typeid.isWakeLimiter
import eve.data.types.SubsystemType

import ixlavik.IxlavikContext
import ixlavik.fitting.items.Subsystem
import ixlavik.ui.widgets.TextAndTooltip

/**
 * Returns a short description of the subsystem's effect, or `null` if the subsystem is not recognized.
 */
context(eveData: EveData)
/**
 * Branches are tested top to bottom and the first match wins. Some checks are functions on the
 * `EveData` context, others are properties of the type, as the imported helpers require. The
 * `EveData` context parameter must be in scope at the call site; `displayedSubsystemEffect`
 * supplies it with `with(eveData)`.
 */
fun SubsystemType.shortEffectDescription(): String? {
	val type = this
	return when {
		// Several types share one label: the four reactor variants all yield "Powergrid+Cap", so
		// the label alone cannot tell which bonus list applies.
		eveData.isAugmentedAntimatterReactor(type) -> "Powergrid+Cap"
		eveData.isAugmentedGravitonReactor(type) -> "Powergrid+Cap"
		eveData.isAugmentedFusionReactor(type) -> "Powergrid+Cap"
		type.isAugmentedNuclearReactor -> "Powergrid+Cap"
		eveData.isDissolutionSequencer(type) -> "Sensors"
		eveData.isElectronicEfficiencyGate(type) -> "CPU+Sensors"
		eveData.isAugmentedPlating(type) -> "Buffer Tank"
		eveData.isSupplementalScreening(type) -> "Buffer Tank"
		type.isAugmentedDurability -> "Buffer Tank"
		eveData.isEnergyParasiticComplex(type) -> "Energy Warfare"
		eveData.isCovertReconfiguration(type) -> "Covert Ops"
		eveData.isNanobotInjector(type) -> "Active Tank"
		type.isAdaptiveDefenseNode -> "Active Tank"
		eveData.isAmplificationNode(type) -> "Active Tank"
		eveData.isAssaultOptimization(type) -> "Missiles"
		eveData.isAcceleratedEjectionBay(type) -> "Missiles"
		type.isLauncherEfficiencyConfiguration -> "Missiles"
		eveData.isLiquidCrystalMagnifiers(type) -> "Energy Turrets"
		eveData.isMagneticInfusionBasin(type) -> "Hybrid Turrets"
		eveData.isHybridEncodingPlatform(type) -> "Hybrid Turrets"
		type.isProjectileScopingArray -> "Projectiles"
		eveData.isDroneSynthesisProjector(type) -> "Drones"
		eveData.isObfuscationManifold(type) -> "ECM"
		type.isImmobilityDrivers -> "Web Range"
		eveData.isFrictionExtensionProcessor(type) -> "Point Range"
		eveData.isSupportProcessor(type) -> "Support"
		eveData.isInterdictionNullifier(type) -> "Bubble-Proof"
		eveData.isWakeLimiter(type) -> "Speed Tank"
		eveData.isFuelCatalyst(type) -> "Speed"
		eveData.isLocalizedInjectors(type) -> "Speed"
		eveData.isIntercalatedNanofibers(type) -> "Nanofiber"
		eveData.isChassisOptimization(type) -> "Nanofiber"
		eveData.isHyperspatialOptimization(type) -> "Warping"
		else -> null
	}
}

/**
 * Returns the slots added by the subsystem (e.g. "+2H +1M"), or `null` if it adds none.
 */
fun SubsystemType.displayedSubsystemFitResources(): TextAndTooltip? {
	// The result is used as plain text with no separate tooltip content, and is built from the
	// type's added high, medium and low slot counts.
	val type = this
	// Pairs each count with its slot letter, drops zero counts and joins the rest with a narrow
	// no-break space (U+202F). The sign is always written. For example, high 2, med 0, low 1 gives
	// pairs (2,H), (0,M), (1,L); the filter removes M, giving "+2H +1L". If all three counts are
	// zero the string is empty, and `takeIf` turns it into null.
	return buildString {
		listOf(
			type.highSlotsAdded to "H",
			type.medSlotsAdded to "M",
			type.lowSlotsAdded to "L",
		)
			.filter { it.first != 0 }
			.joinTo(this, "\u202F") { "${it.first.toString(alwaysIncludeSign = true)}${it.second}" }
	}
		.takeIf { it.isNotEmpty() }
		?.let(::TextAndTooltip)
}

/**
 * The result is read from derived state inside a remembered holder, so a recomposition that passes
 * the same subsystem reuses the existing computation instead of rebuilding the bonus list.
 */
@Composable
fun rememberDisplayedSubsystemEffect(subsystem: Subsystem): TextAndTooltip? {
	// Keyed on `subsystem`: passing a different subsystem instance discards the old derived state
	// and creates a new one.
	return remember(subsystem) {
		// `derivedStateOf` recomputes when Compose snapshot state read inside
		// `displayedSubsystemEffect` changes. Reading `.value` below subscribes this composable to
		// that result.
		derivedStateOf {
			displayedSubsystemEffect(subsystem)
		}
	}.value
}

/**
 * Builds the cell from the subsystem's type and the hull of the fit it belongs to. It returns null
 * for types without a label, and otherwise the `withCellText` result for the matching branch.
 */
private fun displayedSubsystemEffect(subsystem: Subsystem): TextAndTooltip? {
	val type = subsystem.type
	// Needed only by the helpers that take the ship type (the defensive repair ones and the
	// offensive support ones), so those entries depend on which hull carries the subsystem.
	val shipType = subsystem.fit.ship.type
	val eveData = IxlavikContext.eveData
	// Unrecognized types stop here with null. The `else` at the end of the next `when` is reached
	// only if the two chains fall out of step.
	val effectShort = with(eveData) { subsystem.type.shortEffectDescription() } ?: return null
	// The source is labelled "Subsystems" and wraps this subsystem; every branch below attaches
	// its cell text to this one object.
	val source = NoAppliedEffectsSelfFitAffectingItemInfo("Subsystems", subsystem)
	// Brings the bonus constants and helper functions of `SubsystemEffectSources` into scope, so
	// branches can name them unqualified.
	return with(SubsystemEffectSources) {
		when {
			// Each branch passes the short label as the cell text, followed by the bonus sources
			// for that exact type.
			eveData.isAugmentedAntimatterReactor(type) ->
				source.withCellText(
					effectShort,
					POWER_OUTPUT_PCT_BONUS,
					ENERGY_WARFARE_RESISTANCE_BONUS,
					CAPACITOR_CAPACITY_PCT_BONUS,
					CAPACITOR_CAPACITY_FLAT_BONUS,
				)
			eveData.isAugmentedGravitonReactor(type) -> source.withCellText(
				effectShort,
				POWER_OUTPUT_PCT_BONUS,
				ENERGY_WARFARE_RESISTANCE_BONUS,
				CAPACITOR_CAPACITY_PCT_BONUS,
				CAPACITOR_CAPACITY_FLAT_BONUS,
			)
			// Fusion and Nuclear reactors list `CAPACITOR_RECHARGE_TIME_BONUS` where Antimatter
			// and Graviton list `CAPACITOR_CAPACITY_PCT_BONUS`. The shared label hides this
			// difference.
			eveData.isAugmentedFusionReactor(type) -> source.withCellText(
				effectShort,
				POWER_OUTPUT_PCT_BONUS,
				ENERGY_WARFARE_RESISTANCE_BONUS,
				CAPACITOR_RECHARGE_TIME_BONUS,
				CAPACITOR_CAPACITY_FLAT_BONUS,
			)
			type.isAugmentedNuclearReactor -> source.withCellText(
				effectShort,
				POWER_OUTPUT_PCT_BONUS,
				ENERGY_WARFARE_RESISTANCE_BONUS,
				CAPACITOR_RECHARGE_TIME_BONUS,
				CAPACITOR_CAPACITY_FLAT_BONUS,
			)
			eveData.isDissolutionSequencer(type) -> source.withCellText(
				effectShort,
				SENSOR_STRENGTH_BONUS,
				TARGETING_RANGE_BONUS,
				SCAN_RESOLUTION_BONUS,
				MAX_LOCKED_TARGET_BONUS,
			)
			// Differs from Dissolution Sequencer only in `CPU_OUTPUT_PCT_BONUS` replacing
			// `SCAN_RESOLUTION_BONUS`, matching its "CPU+Sensors" label.
			eveData.isElectronicEfficiencyGate(type) -> source.withCellText(
				effectShort,
				SENSOR_STRENGTH_BONUS,
				TARGETING_RANGE_BONUS,
				CPU_OUTPUT_PCT_BONUS,
				MAX_LOCKED_TARGET_BONUS,
			)
			// The armor branch adds `REDUCTION_IN_ARMOR_PLATE_MASS_PENALTY`, which the shield
			// branch below does not have.
			eveData.isAugmentedPlating(type) -> source.withCellText(
				effectShort,
				ARMOR_HITPOINTS_PCT_BONUS,
				ARMOR_HITPOINTS_FLAT_BONUS,
				ARMOR_HARDENER_OVERHEAT_BONUS,
				SIGNATURE_RADIUS_PENALTY,
				REDUCTION_IN_ARMOR_PLATE_MASS_PENALTY,
			)
			eveData.isSupplementalScreening(type) -> source.withCellText(
				effectShort,
				SHIELD_HITPOINTS_PCT_BONUS,
				SHIELD_HITPOINTS_FLAT_BONUS,
				SHIELD_HARDENER_OVERHEAT_BONUS,
				SIGNATURE_RADIUS_PENALTY,
			)
			// Lists both shield and armor flat hitpoint bonuses and uses generic buffer and
			// hardener-overheat entries rather than the shield- or armor-specific ones.
			type.isAugmentedDurability -> source.withCellText(
				effectShort,
				BUFFER_PCT_BONUS,
				RESIST_HARDENER_OVERHEAT_BONUS,
				SHIELD_HITPOINTS_FLAT_BONUS,
				ARMOR_HITPOINTS_FLAT_BONUS,
				SIGNATURE_RADIUS_PENALTY,
			)
			eveData.isEnergyParasiticComplex(type) -> source.withCellText(
				effectShort,
				NEUT_AMOUNT_BONUS,
				OVERHEATING_NEUTS_BONUS,
				REDUCTION_IN_OVERHEAT_DAMAGE,
				REDUCTION_IN_FITTING_NEUTS,
				CAPACITOR_CAPACITY_FLAT_BONUS,
			)
			// The first two entries are computed from `eveData` and the fit's ship type rather
			// than being constants.
			eveData.isCovertReconfiguration(type) -> source.withCellText(
				effectShort,
				defensiveRepBonus(eveData, shipType),
				defensiveRepOverheatBonus(eveData, shipType),
				SCANNING_PROBE_STRENGTH_BONUS,
				REDUCTION_IN_CLOAK_CPU_NEED,
				CLOAK_REACTIVATION_DELAY,
				CAPACITOR_CAPACITY_FLAT_BONUS,
				SHIELD_HITPOINTS_FLAT_BONUS,
				ARMOR_HITPOINTS_FLAT_BONUS,
				STRUCTURE_HITPOINTS_FLAT_BONUS,
				SIGNATURE_RADIUS_PENALTY,
				CARGO_CAPACITY_BONUS,
			)
			eveData.isNanobotInjector(type) -> source.withCellText(
				effectShort,
				defensiveRepBonus(eveData, shipType),
				defensiveRepOverheatBonus(eveData, shipType),
				CAPACITOR_CAPACITY_FLAT_BONUS,
				SHIELD_HITPOINTS_FLAT_BONUS,
				ARMOR_HITPOINTS_FLAT_BONUS,
				STRUCTURE_HITPOINTS_FLAT_BONUS,
			)
			// Same source list as Nanobot Injector and Amplification Node; only the type check
			// differs.
			type.isAdaptiveDefenseNode -> source.withCellText(
				effectShort,
				defensiveRepBonus(eveData, shipType),
				defensiveRepOverheatBonus(eveData, shipType),
				CAPACITOR_CAPACITY_FLAT_BONUS,
				SHIELD_HITPOINTS_FLAT_BONUS,
				ARMOR_HITPOINTS_FLAT_BONUS,
				STRUCTURE_HITPOINTS_FLAT_BONUS,
			)
			eveData.isAmplificationNode(type) -> source.withCellText(
				effectShort,
				defensiveRepBonus(eveData, shipType),
				defensiveRepOverheatBonus(eveData, shipType),
				CAPACITOR_CAPACITY_FLAT_BONUS,
				SHIELD_HITPOINTS_FLAT_BONUS,
				ARMOR_HITPOINTS_FLAT_BONUS,
				STRUCTURE_HITPOINTS_FLAT_BONUS,
			)
			// The integer arguments to the missile helpers differ between branches (0 here, 1 for
			// Launcher Efficiency Configuration; 2 and 0 for the velocity helper). A copied branch
			// must keep its own arguments.
			eveData.isAssaultOptimization(type) -> source.withCellText(
				effectShort,
				ASSAULT_OPTIMIZATION_MISSILE_DAMAGE_BONUS,
				mediumMissileLauncherRowBonus(0),
				DRONE_DAMAGE_BONUS,
				DRONE_BANDWIDTH_BONUS,
				DRONE_CAPACITY_BONUS,
				REDUCTION_IN_MEDIUM_LAUNCHER_FITTING,
				POWER_OUTPUT_FLAT_BONUS,
				CPU_OUTPUT_FLAT_BONUS,
			)
			eveData.isAcceleratedEjectionBay(type) -> source.withCellText(
				effectShort,
				mediumMissileLauncherRowBonus(0),
				ACCELERATED_EJECTION_BAY_MISSILE_DAMAGE_BONUS,
				mediumMissileVelocityBonusProperty(2),
				REDUCTION_IN_MEDIUM_LAUNCHER_FITTING,
				POWER_OUTPUT_FLAT_BONUS,
				CPU_OUTPUT_FLAT_BONUS,
			)
			type.isLauncherEfficiencyConfiguration -> source.withCellText(
				effectShort,
				mediumMissileLauncherRowBonus(1),
				mediumMissileVelocityBonusProperty(0),
				MISSILE_EXPLOSION_VELOCITY_BONUS,
				DRONE_BANDWIDTH_BONUS,
				DRONE_CAPACITY_BONUS,
				REDUCTION_IN_MEDIUM_LAUNCHER_FITTING,
				POWER_OUTPUT_FLAT_BONUS,
				CPU_OUTPUT_FLAT_BONUS,
			)
			eveData.isLiquidCrystalMagnifiers(type) -> source.withCellText(
				effectShort,
				MEDIUM_ENERGY_TURRET_DAMAGE_BONUS,
				MEDIUM_ENERGY_TURRET_OPTIMAL_RANGE_BONUS,
				MEDIUM_ENERGY_TURRET_ACTIVATION_COST_BONUS,
				REDUCTION_IN_MEDIUM_ENERGY_TURRET_FITTING,
				CAPACITOR_CAPACITY_FLAT_BONUS,
				POWER_OUTPUT_FLAT_BONUS,
				CPU_OUTPUT_FLAT_BONUS,
			)
			eveData.isMagneticInfusionBasin(type) -> source.withCellText(
				effectShort,
				MEDIUM_HYBRID_TURRET_DAMAGE_BONUS,
				MEDIUM_HYBRID_TURRET_OPTIMAL_RANGE_BONUS,
				REDUCTION_IN_MEDIUM_HYBRID_TURRET_FITTING,
				CAPACITOR_CAPACITY_FLAT_BONUS,
				POWER_OUTPUT_FLAT_BONUS,
				CPU_OUTPUT_FLAT_BONUS,
			)
			eveData.isHybridEncodingPlatform(type) -> source.withCellText(
				effectShort,
				MEDIUM_HYBRID_TURRET_DAMAGE_BONUS,
				MEDIUM_HYBRID_TURRET_FALLOFF_BONUS,
				MEDIUM_HYBRID_TURRET_TRACKING_SPEED_BONUS,
				DRONE_BANDWIDTH_BONUS,
				DRONE_CAPACITY_BONUS,
				REDUCTION_IN_MEDIUM_HYBRID_TURRET_FITTING,
				CAPACITOR_CAPACITY_FLAT_BONUS,
				POWER_OUTPUT_FLAT_BONUS,
				CPU_OUTPUT_FLAT_BONUS,
			)
			type.isProjectileScopingArray -> source.withCellText(
				effectShort,
				MEDIUM_PROJECTILE_TURRET_DAMAGE_BONUS,
				MEDIUM_PROJECTILE_TURRET_OPTIMAL_AND_FALLOFF_BONUS,
				MEDIUM_PROJECTILE_TURRET_TRACKING_SPEED_BONUS,
				REDUCTION_IN_MEDIUM_PROJECTILE_TURRET_FITTING,
				DRONE_BANDWIDTH_BONUS,
				DRONE_CAPACITY_BONUS,
				POWER_OUTPUT_FLAT_BONUS,
				CPU_OUTPUT_FLAT_BONUS,
			)
			// Besides the drone entries, this branch also lists the medium hybrid turret tracking
			// and fitting entries.
			eveData.isDroneSynthesisProjector(type) -> source.withCellText(
				effectShort,
				DRONE_DAMAGE_AND_HITPOINTS_BONUS,
				DRONE_VELOCITY_AND_TRACKING_SPEED_BONUS,
				DRONE_BANDWIDTH_BONUS,
				DRONE_CAPACITY_BONUS,
				MEDIUM_HYBRID_TURRET_TRACKING_SPEED_BONUS,
				REDUCTION_IN_MEDIUM_HYBRID_TURRET_FITTING,
				POWER_OUTPUT_FLAT_BONUS,
				CPU_OUTPUT_FLAT_BONUS,
			)
			// The ECM, web and point-range branches share one pattern: a range or strength bonus,
			// an overheating bonus and `REDUCTION_IN_OVERHEAT_DAMAGE`.
			eveData.isObfuscationManifold(type) -> source.withCellText(
				effectShort,
				ECM_TARGETED_ECM_STRENGTH_AND_OPTIMAL_BONUS,
				OVERHEATING_TARGETED_ECM_BONUS,
				REDUCTION_IN_OVERHEAT_DAMAGE,
			)
			type.isImmobilityDrivers -> source.withCellText(
				effectShort,
				WEB_RANGE_BONUS,
				WEB_OVERHEATING_BONUS,
				REDUCTION_IN_OVERHEAT_DAMAGE,
			)
			eveData.isFrictionExtensionProcessor(type) -> source.withCellText(
				effectShort,
				WARP_DISRUPTION_RANGE_BONUS,
				WARP_DISRUPTION_OVERHEATING_BONUS,
				REDUCTION_IN_OVERHEAT_DAMAGE,
			)
			// Three of these entries take `eveData` and the ship type, so this cell varies by hull
			// more than any other branch.
			eveData.isSupportProcessor(type) -> source.withCellText(
				effectShort,
				offensiveCommandBurstBonus(eveData, shipType),
				REDUCTION_IN_COMMAND_BURST_FITTING,
				COMMAND_BURST_RANGE_BONUS,
				REMOTE_ARMOR_REPAIRER_OPTIMAL_BONUS,
				REMOTE_ARMOR_REPAIRER_FALLOFF_BONUS,
				REMOTE_SHIELD_BOOSTER_FALLOFF_BONUS,
				REDUCTION_IN_MED_REMOTE_SHIELD_BOOSTER_FITTING,
				REDUCTION_IN_MED_REMOTE_ARMOR_REPAIRER_FITTING,
				offensiveRemoteRepairActivationReduction(eveData, shipType),
				offensiveRemoteRepairOverheatingBonus(eveData, shipType),
				DRONE_BANDWIDTH_BONUS,
				DRONE_CAPACITY_BONUS,
				CAPACITOR_CAPACITY_FLAT_BONUS,
				MAX_LOCKED_TARGET_BONUS,
			)
			// The list mixes bonuses with penalties, such as `INERTIA_MODIFIER_PENALTY` and
			// `SIGNATURE_RADIUS_PENALTY`, within the same cell.
			eveData.isInterdictionNullifier(type) -> source.withCellText(
				effectShort,
				WARP_SPEED_BONUS,
				WARP_CAPACITOR_NEED_BONUS,
				INTERDICTION_NULLIFIER_DURATION_BONUS,
				REDUCTION_IN_INTERDICTION_NULLIFIER_REACTIVATION_DELAY,
				REDUCTION_IN_INTERDICTION_NULLIFIER_MAX_TARGETING_RANGE_PENALTY,
				INERTIA_MODIFIER_PENALTY,
				MAX_TARGETING_RANGE_BONUS,
				SIGNATURE_RADIUS_PENALTY,
			)
			eveData.isWakeLimiter(type) -> source.withCellText(
				effectShort,
				AFTERBURNER_SPEED_BONUS,
				REDUCTION_IN_MWD_SIG_RADIUS_PENALTY,
			)
			// Fuel Catalyst and Localized Injectors share the "Speed" label and
			// `PROPMOD_OVERHEATING_BONUS`, but differ in their first entry.
			eveData.isFuelCatalyst(type) -> source.withCellText(
				effectShort,
				AFTERBURNER_SPEED_BONUS,
				PROPMOD_OVERHEATING_BONUS,
			)
			eveData.isLocalizedInjectors(type) -> source.withCellText(
				effectShort,
				REDUCTION_IN_PROPMOD_ACTIVATION_COST,
				PROPMOD_OVERHEATING_BONUS,
			)
			eveData.isIntercalatedNanofibers(type) -> source.withCellText(
				effectShort,
				MAX_SPEED_BONUS,
				AGILITY_BONUS,
			)
			// Identical list to Intercalated Nanofibers; the two types are separate only because
			// they are checked separately.
			eveData.isChassisOptimization(type) -> source.withCellText(
				effectShort,
				MAX_SPEED_BONUS,
				AGILITY_BONUS,
			)
			// Last recognized type, mirroring the final branch of `shortEffectDescription`.
			// Anything else falls to the `else` branch and yields null.
			eveData.isHyperspatialOptimization(type) -> source.withCellText(
				effectShort,
				AGILITY_BONUS,
				WARP_SPEED_INVERTED_BONUS,
			)
			else -> null
		}
	}
}
