/*
 * Builds the text and tooltip shown in the fit editor's effect column for a tactical mode. The
 * composable entry point wraps a plain function in a remembered derived state, so the lookup runs
 * only when its inputs change. That function takes the fitted ship's type and the mode's kind and
 * picks a fixed list of effect-source properties for the pair. It then merges that list into a
 * shared info object as the main source. Ship types without a branch get null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import eve.data.typeid.isAnhinga
import eve.data.typeid.isConfessor
import eve.data.typeid.isHecate
import eve.data.typeid.isJackdaw
import eve.data.typeid.isSkua
import eve.data.typeid.isSvipul
import eve.data.types.TacticalModeType
import ixlavik.IxlavikContext
import ixlavik.fitting.items.TacticalMode
import ixlavik.ui.widgets.TextAndTooltip

/**
 * The derived state is remembered per tactical mode, so passing a different TacticalMode instance
 * throws it away and builds a new one. derivedStateOf re-runs the lookup only when snapshot state
 * read inside displayedTacticalModeEffect changes.
 */
@Composable
internal fun rememberDisplayedTacticalModeEffect(tacticalMode: TacticalMode): TextAndTooltip? {
    val displayedEffect by remember(tacticalMode) {
        derivedStateOf { displayedTacticalModeEffect(tacticalMode) }
    }

    // Reading the delegated value here subscribes the calling composition to the derived state, so
    // it recomposes only when the computed TextAndTooltip actually changes.
    return displayedEffect
}

/**
 * The outer when picks the ship and the inner when picks the mode kind. Each inner when is used as
 * an expression with no else, so the compiler makes it cover every Kind; adding a Kind value stops
 * compilation until every ship branch handles it.
 */
private fun displayedTacticalModeEffect(tacticalMode: TacticalMode): TextAndTooltip? {
    val shipType = tacticalMode.fit.ship.type
    val kind = tacticalMode.type.kind
    // Built once, before any ship check runs, even when the result ends up null. Every branch
    // shares this "Tactical modes" label and mode and differs only in the properties passed to
    // withMergedMainSource.
    val info = NoAppliedEffectsSelfFitAffectingItemInfo("Tactical modes", tacticalMode)
    // Each isX ship check below is called on this data object with the fitted ship's type.
    val data = IxlavikContext.eveData

    // This when has no subject, so the conditions are tested top to bottom and the first true one
    // wins. If a ship type ever satisfied two checks, the earlier branch would decide the result.
    return when {
        data.isJackdaw(shipType) -> when (kind) {
            TacticalModeType.Kind.DEFENSE -> info.withMergedMainSource(
                TacticalModeEffectSources.SHIELD_RESISTANCE_BONUS_PROPERTY,
                TacticalModeEffectSources.SIGNATURE_RADIUS_BONUS_PROPERTY,
            )

            // In all five ships from here through the Skua branch, the sharpshooter list ends with
            // the same three shared sources: sensor strength, targeting range and EWAR resistance.
            // Only the leading weapon-specific sources differ between them.
            TacticalModeType.Kind.SHARPSHOOTER -> info.withMergedMainSource(
                TacticalModeEffectSources.ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY,
                TacticalModeEffectSources.ROCKET_AND_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY,
                TacticalModeEffectSources.SENSOR_STRENGTH_BONUS_PROPERTY,
                TacticalModeEffectSources.TARGETING_RANGE_BONUS_PROPERTY,
                TacticalModeEffectSources.EWAR_RESISTANCE_BONUS_PROPERTY,
            )

            // Jackdaw propulsion uses MAX_VELOCITY_BONUS_PROPERTY. The Svipul, Confessor and Skua
            // propulsion lists are identical to each other and use the
            // afterburner-and-microwarpdrive speed boost source instead.
            TacticalModeType.Kind.PROPULSION -> info.withMergedMainSource(
                TacticalModeEffectSources.MAX_VELOCITY_BONUS_PROPERTY,
                TacticalModeEffectSources.INERTIA_MODIFIER_BONUS_PROPERTY,
            )
        }

        data.isSvipul(shipType) -> when (kind) {
            TacticalModeType.Kind.DEFENSE -> info.withMergedMainSource(
                TacticalModeEffectSources.SHIELD_AND_ARMOR_RESISTANCE_BONUS_PROPERTY,
                TacticalModeEffectSources.MICROWARPDRIVE_SIGNATURE_RADIUS_BONUS_PROPERTY,
                TacticalModeEffectSources.REMOTE_SHIELD_BOOSTER_AMOUNT_BONUS_PROPERTY,
                TacticalModeEffectSources.REMOTE_SHIELD_BOOSTER_CAPACITOR_NEED_BONUS_PROPERTY,
            )

            TacticalModeType.Kind.SHARPSHOOTER -> info.withMergedMainSource(
                TacticalModeEffectSources.SMALL_PROJECTILE_TURRET_DAMAGE_BONUS_PROPERTY,
                TacticalModeEffectSources.SMALL_PROJECTILE_TURRET_TRACKING_BONUS_PROPERTY,
                TacticalModeEffectSources.SENSOR_STRENGTH_BONUS_PROPERTY,
                TacticalModeEffectSources.TARGETING_RANGE_BONUS_PROPERTY,
                TacticalModeEffectSources.EWAR_RESISTANCE_BONUS_PROPERTY,
            )

            TacticalModeType.Kind.PROPULSION -> info.withMergedMainSource(
                TacticalModeEffectSources.AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY,
                TacticalModeEffectSources.INERTIA_MODIFIER_BONUS_PROPERTY,
            )
        }

        data.isConfessor(shipType) -> when (kind) {
            TacticalModeType.Kind.DEFENSE -> info.withMergedMainSource(
                TacticalModeEffectSources.ARMOR_RESISTANCE_BONUS_PROPERTY,
                TacticalModeEffectSources.SIGNATURE_RADIUS_BONUS_PROPERTY,
                TacticalModeEffectSources.REMOTE_ARMOR_REPAIRER_AMOUNT_BONUS_PROPERTY,
                TacticalModeEffectSources.REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED_BONUS_PROPERTY,
            )

            TacticalModeType.Kind.SHARPSHOOTER -> info.withMergedMainSource(
                TacticalModeEffectSources.SMALL_ENERGY_TURRET_DAMAGE_BONUS_PROPERTY,
                TacticalModeEffectSources.SMALL_ENERGY_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY,
                TacticalModeEffectSources.SENSOR_STRENGTH_BONUS_PROPERTY,
                TacticalModeEffectSources.TARGETING_RANGE_BONUS_PROPERTY,
                TacticalModeEffectSources.EWAR_RESISTANCE_BONUS_PROPERTY,
            )

            TacticalModeType.Kind.PROPULSION -> info.withMergedMainSource(
                TacticalModeEffectSources.AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY,
                TacticalModeEffectSources.INERTIA_MODIFIER_BONUS_PROPERTY,
            )
        }

        data.isHecate(shipType) -> when (kind) {
            TacticalModeType.Kind.DEFENSE -> info.withMergedMainSource(
                TacticalModeEffectSources.ARMOR_AND_HULL_RESISTANCE_BONUS_PROPERTY,
                TacticalModeEffectSources.ARMOR_REPAIRER_DURATION_BONUS_PROPERTY,
            )

            TacticalModeType.Kind.SHARPSHOOTER -> info.withMergedMainSource(
                TacticalModeEffectSources.SMALL_HYBRID_TURRET_DAMAGE_BONUS_PROPERTY,
                TacticalModeEffectSources.SMALL_HYBRID_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY,
                TacticalModeEffectSources.SENSOR_STRENGTH_BONUS_PROPERTY,
                TacticalModeEffectSources.TARGETING_RANGE_BONUS_PROPERTY,
                TacticalModeEffectSources.EWAR_RESISTANCE_BONUS_PROPERTY,
            )

            // The only propulsion list with three entries: it adds a microwarpdrive capacitor-need
            // source ahead of the shared inertia source.
            TacticalModeType.Kind.PROPULSION -> info.withMergedMainSource(
                TacticalModeEffectSources.MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY,
                TacticalModeEffectSources.MICROWARPDRIVE_CAPACITOR_NEED_BONUS_PROPERTY,
                TacticalModeEffectSources.INERTIA_MODIFIER_BONUS_PROPERTY,
            )
        }

        data.isSkua(shipType) -> when (kind) {
            TacticalModeType.Kind.DEFENSE -> info.withMergedMainSource(
                TacticalModeEffectSources.SHIELD_RESISTANCE_BONUS_PROPERTY,
                TacticalModeEffectSources.SIGNATURE_RADIUS_BONUS_PROPERTY,
                TacticalModeEffectSources.SHIELD_RECHARGE_TIME_BONUS_PROPERTY,
            )

            // Unlike the Jackdaw, which has one combined rocket-and-light-missile velocity source,
            // this list uses two Skua-specific velocity sources, one for light missiles and one
            // for rockets.
            TacticalModeType.Kind.SHARPSHOOTER -> info.withMergedMainSource(
                TacticalModeEffectSources.ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY,
                TacticalModeEffectSources.SKUA_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY,
                TacticalModeEffectSources.SKUA_ROCKET_VELOCITY_BONUS_PROPERTY,
                TacticalModeEffectSources.SENSOR_STRENGTH_BONUS_PROPERTY,
                TacticalModeEffectSources.TARGETING_RANGE_BONUS_PROPERTY,
                TacticalModeEffectSources.EWAR_RESISTANCE_BONUS_PROPERTY,
            )

            TacticalModeType.Kind.PROPULSION -> info.withMergedMainSource(
                TacticalModeEffectSources.AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY,
                TacticalModeEffectSources.INERTIA_MODIFIER_BONUS_PROPERTY,
            )
        }

        // All three kinds in this branch start with ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY.
        // Almost every other source here is Anhinga-specific. The only shared source is
        // TARGETING_RANGE_BONUS_PROPERTY in defense, and the sharpshooter list does not include
        // the sensor, targeting and EWAR trio the other ships use.
        data.isAnhinga(shipType) -> when (kind) {
            TacticalModeType.Kind.DEFENSE -> info.withMergedMainSource(
                TacticalModeEffectSources.ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY,
                TacticalModeEffectSources.ANHINGA_MISSILE_VELOCITY_PENALTY_PROPERTY,
                TacticalModeEffectSources.ANHINGA_MISSILE_FLIGHT_TIME_BONUS_PROPERTY,
                TacticalModeEffectSources.TARGETING_RANGE_BONUS_PROPERTY,
            )

            TacticalModeType.Kind.SHARPSHOOTER -> info.withMergedMainSource(
                TacticalModeEffectSources.ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY,
                TacticalModeEffectSources.ANHINGA_MISSILE_FLIGHT_TIME_PENALTY_PROPERTY,
            )

            TacticalModeType.Kind.PROPULSION -> info.withMergedMainSource(
                TacticalModeEffectSources.ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY,
                TacticalModeEffectSources.ANHINGA_MISSILE_VELOCITY_BONUS_PROPERTY,
                TacticalModeEffectSources.ANHINGA_MJD_REACTIVATION_DELAY_BONUS_PROPERTY,
                TacticalModeEffectSources.ANHINGA_SHIP_INERTIA_BONUS_PROPERTY,
            )
        }

        // Not a ship with tactical modes we know how to describe
        else -> null
    }
}
