/*
 * Builds the entries that describe an environment's effects in the fit editor's effect column.
 * Each entry is a DisplayedEffectSource over AffectingItemInfo<Environment>. When asked for text,
 * most entries read one AttributeProperty from the environment through a lambda, return null if it
 * has no value, and otherwise format the value. The factory functions choose the format: a
 * multiplier becomes the signed percentage change it causes, a percentage bonus is passed through
 * as a percentage, and a resistance value becomes a resist factor. The entries keep no state of
 * their own and ignore the Fit argument, so one instance serves every fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.DamageType
import eve.data.asIntNumber
import eve.data.asPercentage
import eve.data.asResistFactor
import eve.data.fractionAsPercentage
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Environment

/**
 * Every entry is built once, when the object is first used. The factory functions it calls are
 * defined further down in this object, and the formatting helpers are defined below it.
 */
internal object EnvironmentEffectSources {
    /**
     * The value is rendered as the change it causes, so a multiplier of 1.1 shows as +10% and 0.75
     * shows as -25%.
     */
    val SHIELD_HP_MULTIPLIER_PROPERTY = multiplierProperty(Environment::shieldHpMultiplier, description = "shield hitpoints")
    val ARMOR_HP_MULTIPLIER_PROPERTY = multiplierProperty(Environment::armorHpMultiplier, description = "armor hitpoints")

    /**
     * Only the EM entry of the per-damage-type shield bonus is read, and it is shown as a
     * resistance multiplier. The other damage types are not consulted by this entry.
     */
    val SHIELD_RESISTANCES_MULTIPLIER_PROPERTY = EnvironmentPropertyEffectSource(
            property = { it.shieldResistanceBonus[DamageType.EM] },
            description = "shield resistances",
            renderer = { value, _ -> asResistanceMultiplier(value) },
    )
    /**
     * Like the shield entry above, this reads only the EM entry, here from armorResistanceBonus.
     */
    val ARMOR_RESISTANCES_PENALTY_PROPERTY = EnvironmentPropertyEffectSource(
            property = { it.armorResistanceBonus[DamageType.EM] },
            description = "armor resistances",
            renderer = { value, _ -> asResistanceMultiplier(value) }
    )

    val CAPACITOR_RECHARGE_TIME_MULTIPLIER_PROPERTY = multiplierProperty(Environment::capacitorRechargeTimeMultiplier, description = "capacitor recharge time")

    val SIGNATURE_RADIUS_MULTIPLIER_PROPERTY = multiplierProperty(Environment::signatureRadiusMultiplier, description = "signature radius")

    val NEUT_AMOUNT_MULTIPLIER_PROPERTY = multiplierProperty(Environment::neutAmountMultiplier, description = "energy neutralized")

    val MISSILE_VELOCITY_MULTIPLIER_PROPERTY = multiplierProperty(Environment::missileVelocityMultiplier, description = "missile velocity")
    val EXPLOSION_VELOCITY_MULTIPLIER_PROPERTY = multiplierProperty(Environment::explosionVelocityMultiplier, description = "explosion velocity")
    val MAX_VELOCITY_MULTIPLIER_PROPERTY = multiplierProperty(Environment::maxVelocityMultiplier, description = "max. velocity")
    val STASIS_WEB_STRENGTH_MULTIPLIER_PROPERTY = multiplierProperty(Environment::stasisWebStrengthMultiplier, description = "stasis webifier velocity factor")
    /**
     * isInverted mirrors the multiplier around 1 before formatting. For example, 1.2 becomes 2 -
     * 1.2 = 0.8, which renders as -20%, and 0.9 becomes 1.1, which renders as +10%.
     */
    val AGILITY_MULTIPLIER_PROPERTY = multiplierProperty(Environment::agilityMultiplier, isInverted = true, description = "agility")

    val MAX_TARGETING_RANGE_MULTIPLIER_PROPERTY = multiplierProperty(Environment::maxTargetingRangeMultiplier, description = "targeting range")

    val LOCAL_ARMOR_REPAIR_AMOUNT_MULTIPLIER_PROPERTY = multiplierProperty(Environment::localArmorRepairAmountMultiplier, description = "local armor repaired")
    val REMOTE_ARMOR_REPAIR_AMOUNT_MULTIPLIER_PROPERTY = multiplierProperty(Environment::remoteArmorRepairAmountMultiplier, description = "remote armor repaired")
    val LOCAL_SHIELD_BOOST_AMOUNT_MULTIPLIER_PROPERTY = multiplierProperty(Environment::localShieldBoostAmountMultiplier, description = "local shield boosted")
    val REMOTE_SHIELD_BOOST_AMOUNT_MULTIPLIER_PROPERTY = multiplierProperty(Environment::remoteShieldBoostAmountMultiplier, description = "remote shield boosted")

    val CAPACITOR_CAPACITY_MULTIPLIER_PROPERTY = multiplierProperty(Environment::capacitorCapacityMultiplier, description = "capacitor capacity")
    val CAP_TRANSFERRED_MULTIPLIER_PROPERTY = multiplierProperty(Environment::capTransferredMultiplier, description = "capacitor transferred")

    val WEAPON_DAMAGE_MULTIPLIER_PROPERTY = multiplierProperty(Environment::weaponDamageMultiplier, description = "weapon and drone damage")
    val MISSILE_AND_VORTON_PROJECTOR_EXPLOSION_RADIUS_MULTIPLIER = multiplierProperty(Environment::missileAndVortonProjectorExplosionRadiusMultiplier, description = "missile and Vorton projector explosion radius")
    val TRACKING_SPEED_MULTIPLIER_PROPERTY = multiplierProperty(Environment::trackingSpeedMultiplier, description = "turret and drone tracking speed")
    val TARGET_PAINTER_EFFECTIVENESS_MULTIPLIER = multiplierProperty(Environment::targetPainterEffectivenessMultiplier, description = "target painter effectiveness")

    // overload effects
    val HEAT_DAMAGE_MULTIPLIER_PROPERTY = multiplierProperty(Environment::heatDamageMultiplier, description = "heat damage taken by overheated modules")
    /**
     * The description continues the rendered percentage, giving text such as "+50%" next to "to
     * effect of overheating modules".
     */
    val OVERLOAD_BONUS_MULTIPLIER_PROPERTY = multiplierProperty(Environment::overloadBonusMultiplier, description = "to effect of overheating modules")

    // bomb and smartbomb
    val SMARTBOMB_RANGE_MULTIPLIER_PROPERTY = multiplierProperty(Environment::smartbombRangeMultiplier, description = "smartbomb range")
    val SMARTBOMB_DAMAGE_MULTIPLIER_PROPERTY = multiplierProperty(Environment::smartbombDamageMultiplier, description = "smartbomb damage")
    val BOMB_EFFECTIVENESS_MULTIPLIER_PROPERTY = multiplierProperty(Environment::bombEffectivenessMultiplier, description = "bomb damage and effectiveness")

    // resistances
    val EM_RESISTANCE_BONUS_PROPERTY = resistanceBonusProperty(DamageType.EM)
    val THERMAL_RESISTANCE_BONUS_PROPERTY = resistanceBonusProperty(DamageType.THERMAL)
    val KINETIC_RESISTANCE_BONUS_PROPERTY = resistanceBonusProperty(DamageType.KINETIC)
    val EXPLOSIVE_RESISTANCE_BONUS_PROPERTY = resistanceBonusProperty(DamageType.EXPLOSIVE)

    /**
     * The value is rendered through asIntNumber instead of as a percentage, so it appears as a
     * number rather than a change.
     */
    val VIRUS_COHERENCE_BONUS_PROPERTY = EnvironmentPropertyEffectSource(
            property = Environment::virusCoherenceBonus,
            description = "virus coherence",
            renderer = { value, _ -> asIntNumber(value, true) }
    )

    /**
     * No 1 is subtracted here, unlike multiplierProperty, because the stored value goes straight
     * to asPercentage with zero decimals.
     */
    val SCAN_PROBE_STRENGTH_MULTIPLIER_PROPERTY = percentageBonusProperty(Environment::scanProbeStrengthMultiplier, description = "scan probe strength")

    /**
     * This entry reads a flag on the item rather than an AttributeProperty. When the flag is set,
     * it shows the text "Cloaking" beside the description "disallowed". When the flag is clear, it
     * returns null. The fit and isCellDisplay arguments are not used.
     */
    val CLOAKING_DISALLOWED_PROPERTY = object : DisplayedEffectSource<AffectingItemInfo<Environment>>("disallowed") {
        override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo<Environment>, isCellDisplay: Boolean): ValueOrMissing? {
            val item = affectingItemInfo.item
            return if (item.isCloakingDisallowed) Value("Cloaking") else null
        }
    }

    // bonuses
    val MISSILE_AND_FIGHTER_EXPLOSION_RADIUS_MULTIPLIER = multiplierProperty(Environment::missileAndFighterExplosionRadiusMultiplier, description = "missile and fighter explosion radius")
    val SCAN_RESOLUTION_BONUS_PROPERTY = percentageBonusProperty(Environment::scanResolutionBonus, description = "scan resolution")
    val MINING_LASER_DURATION_MULTIPLIER_PROPERTY = percentageBonusProperty(Environment::miningLaserDurationMultiplier, description = "mining laser duration")
    val WARP_SPEED_BONUS_PROPERTY = percentageBonusProperty(Environment::warpSpeedBonus, description = "warp speed")
    val LOCAL_SHIELD_BOOSTER_DURATION_BONUS_PROPERTY = percentageBonusProperty(Environment::localShieldBoosterDurationBonus, description = "local shield booster duration")
    val LOCAL_ARMOR_REPAIRER_DURATION_BONUS_PROPERTY = percentageBonusProperty(Environment::localArmorRepairerDurationBonus, description = "local armor repairer duration")
    val TURRET_OPTIMAL_RANGE_BONUS_PROPERTY = percentageBonusProperty(Environment::turretOptimalRangeBonus, description = "turret optimal range")
    val TURRET_FALLOFF_BONUS_PROPERTY = percentageBonusProperty(Environment::turretFalloffBonus, description = "turret falloff")
    val MAX_VELOCITY_BONUS_PROPERTY = percentageBonusProperty(Environment::maxVelocityBonus, description = "max. velocity")
    val CAPACITOR_RECHARGE_TIME_BONUS_PROPERTY = percentageBonusProperty(Environment::capacitorRechargeTimeBonus, description = "capacitor recharge time")
    val ARMOR_HP_BONUS_PROPERTY = percentageBonusProperty(Environment::armorHpBonus, description = "armor hitpoints")
    val SHIELD_HP_BONUS_PROPERTY = percentageBonusProperty(Environment::shieldHpBonus, description = "shield hitpoints")
    val SMALL_WEAPONS_DAMAGE_MULTIPLIER_PROPERTY = multiplierProperty(Environment::smallWeaponsDamageMultiplier, description = "small weapons damage")

    // abyssal weather
    val ABYSSAL_ELECTRICAL_STORM_PROPERTIES = abyssalEnvironmentProperties(
            penaltyProperty = { it.shieldResistanceBonus[DamageType.EM] },
            isPenaltyResistance = true,
            bonusProperty = { it.abyssalElectricalStormPropertiesBonus }
    )

    /**
     * This follows the same shape as the electrical storm, with the penalty read from the thermal
     * shield resistance entry.
     */
    val ABYSSAL_PLASMA_FIRESTORM_PROPERTIES = abyssalEnvironmentProperties(
            penaltyProperty = { it.shieldResistanceBonus[DamageType.THERMAL] },
            isPenaltyResistance = true,
            bonusProperty = { it.abyssalPlasmaFirestormPropertiesBonus }
    )

    /**
     * The penalty is read from the explosive shield resistance entry.
     */
    val ABYSSAL_GAMMA_RAY_AFTERGLOW_PROPERTIES = abyssalEnvironmentProperties(
            penaltyProperty = { it.shieldResistanceBonus[DamageType.EXPLOSIVE] },
            isPenaltyResistance = true,
            bonusProperty = { it.abyssalGammaRayAfterglowPropertiesBonus }
    )

    /**
     * The penalty is read from the kinetic shield resistance entry.
     */
    val ABYSSAL_EXOTIC_PARTICLE_STORM_PROPERTIES = abyssalEnvironmentProperties(
            penaltyProperty = { it.shieldResistanceBonus[DamageType.KINETIC] },
            isPenaltyResistance = true,
            bonusProperty = { it.abyssalExoticParticleStormPropertiesBonus }
    )

    /**
     * This penalty is a plain multiplier rather than a resistance, so isPenaltyResistance is false
     * and it renders like the bonus. For example, a penalty of 0.5 shows as -50%.
     */
    val ABYSSAL_DARK_MATTER_FIELD_PROPERTIES = abyssalEnvironmentProperties(
            penaltyProperty = { it.abyssalDarkMatterFieldPropertiesPenalty },
            isPenaltyResistance = false,
            bonusProperty = { it.abyssalDarkMatterFieldPropertiesBonus }
    )

    /**
     * The property lambda is kept as given and is evaluated again for each environment on every
     * render. isInverted is captured by the renderer, and the renderer's second argument,
     * isCellDisplay, is ignored.
     */
    fun multiplierProperty(property: (Environment) -> AttributeProperty<Double?>, isInverted: Boolean = false, description: String): EnvironmentPropertyEffectSource<Double> =
            EnvironmentPropertyEffectSource(
                    property = property,
                    description = description,
                    renderer = { value, _ -> multiplierAsPercentage(if (isInverted) 2 - value else value) }
            )

    /**
     * This is used for properties whose stored value is already a percentage. The renderer passes
     * that value to asPercentage unchanged and ignores isCellDisplay.
     */
    fun percentageBonusProperty(property: (Environment) -> AttributeProperty<Double?>, description: String): EnvironmentPropertyEffectSource<Double> =
            EnvironmentPropertyEffectSource(
                    property = property,
                    description = description,
                    renderer = { value, _ -> asPercentage(value, 0, true) }
            )

    /**
     * This is private because it is only used by the four per-damage-type entries. It always reads
     * the shield map, never the armor map.
     */
    private fun resistanceBonusProperty(damageType: DamageType): EnvironmentPropertyEffectSource<Double> = EnvironmentPropertyEffectSource(
            property = { it.shieldResistanceBonus[damageType] },
            description = "${damageType.displayNameLowercase} resistances",
            renderer = { value, _ -> asResistanceMultiplier(value) }
    )

    /**
     * Shows a penalty together with a bonus of an abyssal weather environment; the penalty is shown as a resistance
     * multiplier when [isPenaltyResistance], otherwise as a percentage multiplier.
     */
    fun abyssalEnvironmentProperties(
            penaltyProperty: (Environment) -> AttributeProperty<Double?>,
            isPenaltyResistance: Boolean,
            bonusProperty: (Environment) -> AttributeProperty<Double?>): DisplayedEffectSource<AffectingItemInfo<Environment>> =
            object : DisplayedEffectSource<AffectingItemInfo<Environment>>("") {
                // The penalty is read first, and a missing penalty returns null before the bonus
                // is read. A missing bonus also returns null, so a partly filled environment shows
                // nothing. For example, a non-resistance penalty of 1.5 with a bonus of 0.7 gives
                // "+50%, -30%". The description passed to the base class is empty, so the value
                // text is the whole display.
                override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo<Environment>, isCellDisplay: Boolean): ValueOrMissing? {
                    val environment = affectingItemInfo.item
                    val penalty = penaltyProperty(environment).value ?: return null
                    val bonus = bonusProperty(environment).value ?: return null
                    val penaltyText = if (isPenaltyResistance) asResistanceMultiplier(penalty) else multiplierAsPercentage(penalty)
                    return Value("$penaltyText, ${multiplierAsPercentage(bonus)}")
                }
            }
}

/**
 * Shows the value of the environment's [property], when it has one, rendered by [renderer].
 */
internal class EnvironmentPropertyEffectSource<T : Any>(
    private val property: (Environment) -> AttributeProperty<T?>,
    description: String,
    private val renderer: (T, isCellDisplay: Boolean) -> String,
) : DisplayedEffectSource<AffectingItemInfo<Environment>>(description) {
    /**
     * A null property value ends the method at once with null, so the renderer only ever receives
     * non-null values. The renderer receives isCellDisplay, but every renderer defined in this
     * object ignores it.
     */
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo<Environment>, isCellDisplay: Boolean): ValueOrMissing? {
        val value = property(affectingItemInfo.item).value ?: return null
        return Value(renderer(value, isCellDisplay))
    }
}

/** A multiplier of the damage resonances, e.g. ×1.3. */
internal fun asResistanceMultiplier(value: Double) = value.asResistFactor()

/** A multiplier as the change it makes, e.g. 1.3 as +30%. */
internal fun multiplierAsPercentage(value: Double) = (value - 1).fractionAsPercentage(0, withSign = true)
