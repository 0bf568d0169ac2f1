package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.TacticalMode

/**
 * References to the [TacticalMode] properties that hold the value of each tactical mode effect.
 */
internal object TacticalModeEffectSources {

    /** A bonus given by dividing the affected attributes by the mode's value; shown as the change it makes. */
    private fun divisor(property: (TacticalMode) -> AttributeProperty<Double>, description: String) =
        TacticalModePropertyEffectSource(property, description) { div, isCellDisplay -> (1 / div - 1).fractionText(isCellDisplay) }

    /** A bonus given by dividing the damage (or effect strength) taken by the mode's value. */
    private fun resistance(property: (TacticalMode) -> AttributeProperty<Double>, description: String) =
        TacticalModePropertyEffectSource(property, description) { div, isCellDisplay -> (1 - 1 / div).fractionText(isCellDisplay) }

    /** A bonus whose value is a percentage. */
    private fun percentage(property: (TacticalMode) -> AttributeProperty<Double>, description: String) =
        TacticalModePropertyEffectSource(property, description) { value, isCellDisplay -> value.asStandardPercentage(isCellDisplay, withSign = true) }

    /**
     * Resistance form: a div of 1.25 gives 1 - 1/1.25 = 0.2, which is handed to fractionText as
     * the share by which the effect taken is reduced.
     */
    val EWAR_RESISTANCE_BONUS_PROPERTY = resistance(TacticalMode::ewarResistanceBonusDiv, "electronic warfare resistance")

    /**
     * Divisor form: a div of 0.8 gives 1/0.8 - 1 = 0.25, while a div of 1.25 gives 1/1.25 - 1 =
     * -0.2, so a div above 1 shows as a decrease in shield recharge time.
     */
    val SHIELD_RECHARGE_TIME_BONUS_PROPERTY = divisor(TacticalMode::shieldRechargeBonusDiv, "shield recharge time")

    /**
     * Shares remoteRepairAmountDiv with the remote armor repairer amount source, so the two show
     * the same value under different descriptions.
     */
    val REMOTE_SHIELD_BOOSTER_AMOUNT_BONUS_PROPERTY = divisor(TacticalMode::remoteRepairAmountDiv, "remote shield booster amount")

    /**
     * Shares remoteRepairCapacitorCostDiv with the remote armor repairer capacitor need source.
     */
    val REMOTE_SHIELD_BOOSTER_CAPACITOR_NEED_BONUS_PROPERTY = divisor(TacticalMode::remoteRepairCapacitorCostDiv, "remote shield booster capacitor need")

    val ARMOR_REPAIRER_DURATION_BONUS_PROPERTY = divisor(TacticalMode::armorRepairerDurationBonusDiv, "armor repairer duration")

    val REMOTE_ARMOR_REPAIRER_AMOUNT_BONUS_PROPERTY = divisor(TacticalMode::remoteRepairAmountDiv, "remote armor repairer amount")

    val REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED_BONUS_PROPERTY = divisor(TacticalMode::remoteRepairCapacitorCostDiv, "remote armor repairer capacitor need")

    val INERTIA_MODIFIER_BONUS_PROPERTY = divisor(TacticalMode::agilityBonusDiv, "inertia modifier")

    val MICROWARPDRIVE_SIGNATURE_RADIUS_BONUS_PROPERTY = divisor(TacticalMode::microwarpdriveSignaturePenaltyBonusDiv, "microwarpdrive signature radius penalty")

    val MICROWARPDRIVE_CAPACITOR_NEED_BONUS_PROPERTY = divisor(TacticalMode::microwarpdriveCapacitorBonusDiv, "microwarpdrive capacitor need")

    val SIGNATURE_RADIUS_BONUS_PROPERTY = divisor(TacticalMode::signatureRadiusBonusDiv, "signature radius")

    /**
     * Percentage form: the stored value goes straight to asStandardPercentage with a sign, with no
     * division applied.
     */
    val ANHINGA_MISSILE_VELOCITY_BONUS_PROPERTY = percentage(TacticalMode::anhingaMissileVelocityBonus, "missile velocity")

    val ANHINGA_MISSILE_VELOCITY_PENALTY_PROPERTY = percentage(TacticalMode::anhingaMissileVelocityReduction, "missile velocity")

    val ANHINGA_MISSILE_FLIGHT_TIME_BONUS_PROPERTY = percentage(TacticalMode::anhingaMissileFlightTimeBonus, "missile flight time")

    val ANHINGA_MISSILE_FLIGHT_TIME_PENALTY_PROPERTY = percentage(TacticalMode::anhingaMissileFlightTimeBonus, "missile flight time")

    val ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY = percentage(TacticalMode::anhingaMissileRoFBonus, "missile launcher rate of fire")

    /**
     * Unlike the inertia source above, which divides, this one reads a percentage-valued property.
     */
    val ANHINGA_SHIP_INERTIA_BONUS_PROPERTY = percentage(TacticalMode::anhingaShipInertiaBonus, "inertia modifier")

    val ANHINGA_MJD_REACTIVATION_DELAY_BONUS_PROPERTY = percentage(TacticalMode::anhingaMjdReactivationDelayBonus, "micro jump drive reactivation delay")

    val SKUA_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY = percentage(TacticalMode::skuaLightMissileVelocityBonus, "light missile velocity")

    val SKUA_ROCKET_VELOCITY_BONUS_PROPERTY = percentage(TacticalMode::skuaRocketVelocityBonus, "rocket velocity")

    /**
     * velocityBonusDiv also feeds the two speed boost sources below, so all three show one value.
     */
    val MAX_VELOCITY_BONUS_PROPERTY = divisor(TacticalMode::velocityBonusDiv, "max. velocity")

    val AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY =
        divisor(TacticalMode::velocityBonusDiv, "afterburner and microwarpdrive speed boost")

    val MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY = divisor(TacticalMode::velocityBonusDiv, "microwarpdrive speed boost")

    val TARGETING_RANGE_BONUS_PROPERTY = divisor(TacticalMode::targetingRangeBonusDiv, "targeting range")

    /**
     * The getter looks the attribute up by name instead of using a typed accessor, so it depends
     * on the mode carrying an attribute under this exact name.
     */
    val SENSOR_STRENGTH_BONUS_PROPERTY = divisor({ it.property("modeSensorStrengthPostDiv") }, "sensor strength")

    val SHIELD_RESISTANCE_BONUS_PROPERTY = resistance({ it.property("modeShieldResonancePostDiv") }, "shield resistances")

    val ARMOR_RESISTANCE_BONUS_PROPERTY = resistance({ it.property("modeArmorResonancePostDiv") }, "armor resistances")

    /**
     * Reads the same named attribute as the shield resistance source; only the description names
     * armor as well.
     */
    val SHIELD_AND_ARMOR_RESISTANCE_BONUS_PROPERTY =
        resistance({ it.property("modeShieldResonancePostDiv") }, "shield and armor resistances")

    /**
     * Reads the same named attribute as the armor resistance source; only the description names
     * hull as well.
     */
    val ARMOR_AND_HULL_RESISTANCE_BONUS_PROPERTY =
        resistance({ it.property("modeArmorResonancePostDiv") }, "armor and hull resistances")

    /**
     * damageBonusDiv feeds this source and the small energy, hybrid and projectile turret damage
     * sources, all in the 1/div - 1 form.
     */
    val ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY = divisor(TacticalMode::damageBonusDiv, "rocket and light missile damage")

    val ROCKET_AND_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY =
        divisor({ it.property("modeMissileVelocityPostDiv") }, "rocket and light missile velocity")

    val SMALL_ENERGY_TURRET_DAMAGE_BONUS_PROPERTY = divisor(TacticalMode::damageBonusDiv, "small energy turret damage")

    /**
     * maxRangeBonusDiv is shared by the energy and hybrid turret optimal range sources.
     */
    val SMALL_ENERGY_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY = divisor(TacticalMode::maxRangeBonusDiv, "small energy turret optimal range")

    val SMALL_HYBRID_TURRET_DAMAGE_BONUS_PROPERTY = divisor(TacticalMode::damageBonusDiv, "small hybrid turret damage")

    val SMALL_HYBRID_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY = divisor(TacticalMode::maxRangeBonusDiv, "small hybrid turret optimal range")

    val SMALL_PROJECTILE_TURRET_DAMAGE_BONUS_PROPERTY = divisor(TacticalMode::damageBonusDiv, "small projectile turret damage")

    /**
     * Tracking uses its own trackingBonusDiv, formatted the same way as the other divisor sources.
     */
    val SMALL_PROJECTILE_TURRET_TRACKING_BONUS_PROPERTY =
        divisor(TacticalMode::trackingBonusDiv, "small projectile turret tracking speed")
}
