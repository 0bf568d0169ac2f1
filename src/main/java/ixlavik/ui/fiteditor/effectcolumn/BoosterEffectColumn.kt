/*
 * Chooses which effect text and tooltip the fit editor's effect column shows for a fitted booster.
 * The composable wraps a plain selection function in remembered derived state. As a result, the
 * choice is recomputed only when the booster changes or when snapshot state read during selection
 * changes. Selection tests the booster's type against a fixed chain of game-data predicates. On
 * the first match, it passes a list of effect sources to the booster's SelfFitAffectingItemInfo,
 * either with a leading main source merged in or with none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import eve.data.typeid.isAIR
import eve.data.typeid.isAgencyHardshell
import eve.data.typeid.isAgencyOverclocker
import eve.data.typeid.isAgencyPyrolancea
import eve.data.typeid.isAntipharmakonToxot
import eve.data.typeid.isBluePill
import eve.data.typeid.isCrash
import eve.data.typeid.isDrop
import eve.data.typeid.isExile
import eve.data.typeid.isFrentix
import eve.data.typeid.isMindflood
import eve.data.typeid.isQuafeZeroClassic
import eve.data.typeid.isQuafeZeroGreenApple
import eve.data.typeid.isSoothSayer
import eve.data.typeid.isVeilguard
import eve.data.typeid.isWightstorm
import eve.data.typeid.isWightstormCetana
import eve.data.typeid.isWightstormManasikara
import eve.data.typeid.isWightstormNirvana
import eve.data.typeid.isWightstormRapture
import eve.data.typeid.isWightstormSunyata
import eve.data.typeid.isWightstormVitarka
import eve.data.typeid.isXInstinct
import ixlavik.IxlavikContext
import ixlavik.fitting.items.Booster
import ixlavik.ui.widgets.TextAndTooltip

/**
 * Keyed on the booster instance, so passing a different Booster drops the old derived state and
 * builds a new one. Reading value during composition subscribes the caller to later changes.
 */
@Composable
fun rememberDisplayedBoosterEffect(booster: Booster): TextAndTooltip? = remember(booster) {
	// Under the default structural-equality policy, derivedStateOf notifies readers only when the
	// computed result changes, not on every state read inside the selection.
	derivedStateOf {
		displayedBoosterEffect(booster)
	}
}.value

/**
 * Returns null for a Wightstorm type that matches none of its six variants; otherwise it returns
 * whatever the chosen SelfFitAffectingItemInfo call returns.
 */
private fun displayedBoosterEffect(booster: Booster): TextAndTooltip? {
	val boosterType = booster.type
	// One info object is built per evaluation, and exactly one of its methods is called on it, by
	// whichever branch matches.
	val boosterInfo = SelfFitAffectingItemInfo(booster)
	// The same game data is passed to every type predicate below, so all checks run against one
	// dataset.
	val data = IxlavikContext.eveData
	// Branches are tested top to bottom and only the first match counts, so a type satisfying two
	// predicates takes the earlier branch, and reordering can change what it shows. Types matching
	// nothing fall to the final branch, which lists many unrelated stats with no missing-sources
	// text, including every armor resistance source spread from ARMOR_RESISTANCES.
	return when {
		// For withMergedMainSource, the first source is the main one. Here shield boost amount
		// leads, followed by duration, side-effect chance and four further stats.
		boosterType.isBluePill(data) -> boosterInfo.withMergedMainSource(
			CommonEffectSources.SHIELD_BOOST_AMOUNT,
			BoosterEffectSources.DURATION,
			BoosterEffectSources.SIDE_EFFECT_CHANCE,
			CommonEffectSources.SHIELD_HP,
			CommonEffectSources.TURRET_OPTIMAL_RANGE,
			CommonEffectSources.CAPACITOR_CAPACITY,
			CommonEffectSources.MISSILE_EXPLOSION_VELOCITY,
		)

		// Same layout as above, with armor repair amount as the main source.
		boosterType.isExile(data) -> boosterInfo.withMergedMainSource(
			CommonEffectSources.ARMOR_REPAIR_AMOUNT,
			BoosterEffectSources.DURATION,
			BoosterEffectSources.SIDE_EFFECT_CHANCE,
			CommonEffectSources.ARMOR_HP,
			CommonEffectSources.CAPACITOR_CAPACITY,
			CommonEffectSources.TURRET_TRACKING_SPEED,
			CommonEffectSources.MISSILE_EXPLOSION_RADIUS,
		)

		boosterType.isMindflood(data) -> boosterInfo.withMergedMainSource(
			CommonEffectSources.CAPACITOR_CAPACITY,
			BoosterEffectSources.DURATION,
			BoosterEffectSources.SIDE_EFFECT_CHANCE,
			CommonEffectSources.ARMOR_REPAIR_AMOUNT,
			CommonEffectSources.TURRET_OPTIMAL_RANGE,
			CommonEffectSources.MISSILE_EXPLOSION_RADIUS,
			CommonEffectSources.SHIELD_BOOST_AMOUNT,
		)

		// Signature radius is the main source; the remaining stats follow the shared duration and
		// side-effect entries.
		boosterType.isXInstinct(data) -> boosterInfo.withMergedMainSource(
			CommonEffectSources.SIGNATURE_RADIUS,
			BoosterEffectSources.DURATION,
			BoosterEffectSources.SIDE_EFFECT_CHANCE,
			CommonEffectSources.ARMOR_HP,
			CommonEffectSources.SHIELD_HP,
			CommonEffectSources.TURRET_FALLOFF,
			CommonEffectSources.MISSILE_VELOCITY,
		)

		boosterType.isDrop(data) -> boosterInfo.withMergedMainSource(
			CommonEffectSources.TURRET_TRACKING_SPEED,
			BoosterEffectSources.DURATION,
			BoosterEffectSources.SIDE_EFFECT_CHANCE,
			CommonEffectSources.ARMOR_REPAIR_AMOUNT,
			CommonEffectSources.SHIELD_HP,
			CommonEffectSources.TURRET_FALLOFF,
			CommonEffectSources.MAX_VELOCITY,
		)

		boosterType.isFrentix(data) -> boosterInfo.withMergedMainSource(
			CommonEffectSources.TURRET_OPTIMAL_RANGE,
			BoosterEffectSources.DURATION,
			BoosterEffectSources.SIDE_EFFECT_CHANCE,
			CommonEffectSources.ARMOR_HP,
			CommonEffectSources.MAX_VELOCITY,
			CommonEffectSources.TURRET_TRACKING_SPEED,
			CommonEffectSources.SHIELD_BOOST_AMOUNT,
		)

		boosterType.isSoothSayer(data) -> boosterInfo.withMergedMainSource(
			CommonEffectSources.TURRET_FALLOFF,
			BoosterEffectSources.DURATION,
			BoosterEffectSources.SIDE_EFFECT_CHANCE,
			CommonEffectSources.ARMOR_REPAIR_AMOUNT,
			CommonEffectSources.SHIELD_HP,
			CommonEffectSources.TURRET_OPTIMAL_RANGE,
			CommonEffectSources.MAX_VELOCITY,
		)

		// Last of the eight boosters that list a side-effect chance; the branches after this one
		// omit it.
		boosterType.isCrash(data) -> boosterInfo.withMergedMainSource(
			CommonEffectSources.MISSILE_EXPLOSION_RADIUS,
			BoosterEffectSources.DURATION,
			BoosterEffectSources.SIDE_EFFECT_CHANCE,
			CommonEffectSources.ARMOR_HP,
			CommonEffectSources.MAX_VELOCITY,
			CommonEffectSources.MISSILE_VELOCITY,
			CommonEffectSources.SHIELD_BOOST_AMOUNT,
		)

		// Uses no main source because two alternative stats are listed. The named text covers a
		// fit that has neither an armor repairer nor a shield booster.
		boosterType.isAgencyHardshell(data) -> boosterInfo.withoutMainSource(
			allSourcesMissingText = "No armor repairers or shield boosters fitted",
			CommonEffectSources.ARMOR_REPAIR_AMOUNT,
			CommonEffectSources.SHIELD_BOOST_AMOUNT,
			BoosterEffectSources.DURATION,
		)

		// Just a main source plus duration, with no side-effect chance, like the other two-source
		// branches below.
		boosterType.isAgencyOverclocker(data) -> boosterInfo.withMergedMainSource(
			CommonEffectSources.MAX_VELOCITY,
			BoosterEffectSources.DURATION,
		)

		// Turret damage and missile damage come from different source groups, Common and Booster,
		// but are passed together with one shared missing-fit text.
		boosterType.isAgencyPyrolancea(data) -> boosterInfo.withoutMainSource(
			allSourcesMissingText = "No turrets or missile launchers fitted",
			CommonEffectSources.TURRET_DAMAGE,
			BoosterEffectSources.MISSILE_DAMAGE,
			BoosterEffectSources.DURATION,
		)

		// Unlike Hardshell and Pyrolancea, the Quafe branches pass no text for when no listed
		// source applies.
		boosterType.isQuafeZeroClassic(data) -> boosterInfo.withoutMainSource(
			CommonEffectSources.MAX_VELOCITY,
			CommonEffectSources.SCAN_RESOLUTION,
			BoosterEffectSources.DURATION,
		)

		boosterType.isQuafeZeroGreenApple(data) -> boosterInfo.withoutMainSource(
			CommonEffectSources.INERTIA_MODIFIER,
			CommonEffectSources.CAPACITOR_RECHARGE_TIME,
			BoosterEffectSources.DURATION,
		)

		boosterType.isAntipharmakonToxot(data) -> boosterInfo.withMergedMainSource(
			CommonEffectSources.MISSILE_FLIGHT_TIME,
			BoosterEffectSources.DURATION,
		)

		boosterType.isVeilguard(data) -> boosterInfo.withMergedMainSource(
			BoosterEffectSources.STABILIZED_CLOAK_DURATION,
			BoosterEffectSources.DURATION,
		)

		// The longest specific list, mixing scanning, mining, repair, weapon and duration stats,
		// and it ends with the booster's own duration like the other specific branches.
		boosterType.isAIR(data) -> boosterInfo.withoutMainSource(
			CommonEffectSources.INERTIA_MODIFIER,
			CommonEffectSources.SCAN_TIME_EFFECT,
			CommonEffectSources.SCAN_DEVIATION_EFFECT,
			CommonEffectSources.SCAN_SENSOR_STRENGTH_EFFECT,
			CommonEffectSources.ARMOR_REPAIR_AMOUNT,
			CommonEffectSources.SHIELD_BOOST_AMOUNT,
			CommonEffectSources.MINING_LASER_OPTIMAL_RANGE,
			CommonEffectSources.MINING_AMOUNT,
			CommonEffectSources.SHIELD_HP,
			CommonEffectSources.MAX_VELOCITY,
			CommonEffectSources.CAPACITOR_RECHARGE_TIME,
			CommonEffectSources.TURRET_DAMAGE,
			BoosterEffectSources.MISSILE_DAMAGE,
			CommonEffectSources.SHIELD_BOOSTER_DURATION,
			CommonEffectSources.ARMOR_REPAIRER_DURATION,
			BoosterEffectSources.DURATION,
		)

		// The family is checked first, then the inner when picks the variant. A Wightstorm type
		// matching no variant yields null instead of reaching the generic list below.
		boosterType.isWightstorm(data) -> when {
			// Each Wightstorm variant passes one main source only, with no duration or side-effect
			// entry.
			boosterType.isWightstormCetana(data) -> boosterInfo.withMergedMainSource(
				CommonEffectSources.AFTERBURNER_SPEED_FACTOR_BONUS,
			)

			boosterType.isWightstormManasikara(data) -> boosterInfo.withMergedMainSource(
				CommonEffectSources.ENERGY_WEAPONS_TRACKING_SPEED,
			)

			boosterType.isWightstormNirvana(data) -> boosterInfo.withMergedMainSource(
				CommonEffectSources.SHIELD_HP,
			)

			// Capacitor recharge time also appears in the Quafe Zero Green Apple and AIR lists,
			// but here it is the merged main source.
			boosterType.isWightstormRapture(data) -> boosterInfo.withMergedMainSource(
				CommonEffectSources.CAPACITOR_RECHARGE_TIME,
			)

			boosterType.isWightstormSunyata(data) -> boosterInfo.withMergedMainSource(
				CommonEffectSources.HEAT_DAMAGE,
			)

			// Last variant checked; the inner when's order matters only if a type matches more
			// than one variant predicate.
			boosterType.isWightstormVitarka(data) -> boosterInfo.withMergedMainSource(
				CommonEffectSources.ENERGY_WEAPONS_DAMAGE,
			)

			else -> null
		}

		// Unrecognized booster: show whichever of the known effect sources apply
		else -> boosterInfo.withoutMainSource(
			allSourcesMissingText = null,
			true,
			CommonEffectSources.SCAN_PROBE_STRENGTH_BONUS,
			CommonEffectSources.SALVAGER_DURATION_BONUS,
			CommonEffectSources.REMOTE_SENSOR_DAMPENER_FALLOFF,
			CommonEffectSources.REMOTE_SENSOR_DAMPENER_OPTIMAL_RANGE,
			CommonEffectSources.ARMOR_REPAIR_AMOUNT,
			CommonEffectSources.MULTIPLE_STRUCTURE_RESISTANCES,
			CommonEffectSources.TURRET_OPTIMAL_RANGE,

			CommonEffectSources.TURRET_FALLOFF,
			CommonEffectSources.DRONE_OPTIMAL_RANGE,
			CommonEffectSources.DRONE_FALLOFF_RANGE,
			CommonEffectSources.DRONE_DURABILITY,
			CommonEffectSources.INERTIA_MODIFIER,

			CommonEffectSources.WARP_SPEED,
			CommonEffectSources.MICROWARPDRIVE_CAPACITOR_NEED,
			CommonEffectSources.TURRET_TRACKING_SPEED,
			CommonEffectSources.DRONE_TRACKING_SPEED,
			CommonEffectSources.DRONE_SPEED,

			CommonEffectSources.TURRET_DAMAGE,
			CommonEffectSources.DRONE_DAMAGE_MULTIPLIER,
			CommonEffectSources.DATA_ANALYZER_VIRUS_COHERENCE,
			CommonEffectSources.DATA_ANALYSER_VIRUS_STRENGTH,
			CommonEffectSources.WARP_SCRAMBLER_RANGE,

			CommonEffectSources.SHIELD_BOOST_AMOUNT,
			CommonEffectSources.MISSILE_FLIGHT_TIME,
			CommonEffectSources.MINING_AMOUNT,
			CommonEffectSources.MINING_LASER_OPTIMAL_RANGE,
			CommonEffectSources.ARMOR_REPAIRER_DURATION,

			CommonEffectSources.SHIELD_BOOSTER_DURATION,
			CommonEffectSources.ENERGY_WARFARE_RESISTANCE,
			CommonEffectSources.CAPACITOR_CAPACITY,
			*CommonEffectSources.ARMOR_RESISTANCES.values.toTypedArray(),
			CommonEffectSources.WEAPON_DISRUPTION_RESISTANCE,

			CommonEffectSources.NOSFERATU_DURATION,
			CommonEffectSources.STASIS_WEBIFIER_RANGE,
		)
	}
}
