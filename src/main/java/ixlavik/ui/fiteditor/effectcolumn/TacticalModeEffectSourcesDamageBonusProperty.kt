package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.items.TacticalMode

/**
 * Damage bonus reads the tactical mode's damage "Div" attribute.
 */
private val TacticalModeEffectSourcesDamageBonusProperty = TacticalMode::damageBonusDiv
