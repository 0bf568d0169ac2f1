package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.items.TacticalMode

/**
 * Property reference passed later as the lookup for the Skua rocket velocity bonus on a tactical
 * mode.
 */
private val TacticalModeEffectSourcesSkuaRocketVelocityBonusProperty = TacticalMode::skuaRocketVelocityBonus
