package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.items.TacticalMode

/**
 * References to the [TacticalMode] properties that hold the value of each tactical mode effect.
 */
internal object TacticalModeEffectSources {

    /**
     * Each entry is an unbound property reference, so it must be invoked with a TacticalMode
     * instance to read the value.
     */
    val EWAR_RESISTANCE_BONUS_PROPERTY = TacticalMode::ewarResistanceBonusDiv

    val SHIELD_RECHARGE_TIME_BONUS_PROPERTY = TacticalMode::shieldRechargeBonusDiv

    /**
     * Shares remoteRepairAmountDiv with REMOTE_SHIELD_BOOSTER_AMOUNT_BONUS_PROPERTY, so one mode
     * value drives both the shield and the armor remote repair amount effects.
     */
    val REMOTE_SHIELD_BOOSTER_AMOUNT_BONUS_PROPERTY = TacticalMode::remoteRepairAmountDiv

    val REMOTE_SHIELD_BOOSTER_CAPACITOR_NEED_BONUS_PROPERTY = TacticalMode::remoteRepairCapacitorCostDiv

    val ARMOR_REPAIRER_DURATION_BONUS_PROPERTY = TacticalMode::armorRepairerDurationBonusDiv

    val REMOTE_ARMOR_REPAIRER_AMOUNT_BONUS_PROPERTY = TacticalMode::remoteRepairAmountDiv

    /**
     * Shares remoteRepairCapacitorCostDiv with the remote shield booster entry, so changing that
     * property changes both capacitor need effects at once.
     */
    val REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED_BONUS_PROPERTY = TacticalMode::remoteRepairCapacitorCostDiv

    val INERTIA_MODIFIER_BONUS_PROPERTY = TacticalMode::agilityBonusDiv

    val MICROWARPDRIVE_SIGNATURE_RADIUS_BONUS_PROPERTY = TacticalMode::microwarpdriveSignaturePenaltyBonusDiv

    val MICROWARPDRIVE_CAPACITOR_NEED_BONUS_PROPERTY = TacticalMode::microwarpdriveCapacitorBonusDiv

    val SIGNATURE_RADIUS_BONUS_PROPERTY = TacticalMode::signatureRadiusBonusDiv

    /**
     * Bonus and penalty read separate properties here, unlike the remote repair entries.
     */
    val ANHINGA_MISSILE_VELOCITY_BONUS_PROPERTY = TacticalMode::anhingaMissileVelocityBonus

    val ANHINGA_MISSILE_VELOCITY_PENALTY_PROPERTY = TacticalMode::anhingaMissileVelocityReduction

    val ANHINGA_MISSILE_FLIGHT_TIME_BONUS_PROPERTY = TacticalMode::anhingaMissileFlightTimeBonus

    val ANHINGA_MISSILE_FLIGHT_TIME_PENALTY_PROPERTY = TacticalMode::anhingaMissileFlightTimeBonus

    val ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY = TacticalMode::anhingaMissileRoFBonus

    val ANHINGA_SHIP_INERTIA_BONUS_PROPERTY = TacticalMode::anhingaShipInertiaBonus

    val ANHINGA_MJD_REACTIVATION_DELAY_BONUS_PROPERTY = TacticalMode::anhingaMjdReactivationDelayBonus

    val SKUA_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY = TacticalMode::skuaLightMissileVelocityBonus
}
