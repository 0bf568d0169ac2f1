package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.items.TacticalMode

/**
 * Small projectile turret tracking bonus reads the tracking "Div" attribute of the tactical mode.
 */
private val TacticalModeEffectSourcesSmallProjectileTurretTrackingBonusProperty = TacticalMode::trackingBonusDiv
