package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.items.TacticalMode

/**
 * Velocity bonus reads the tactical mode's velocity "Div" attribute.
 */
private val TacticalModeEffectSourcesVelocityProperty = TacticalMode::velocityBonusDiv
