package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.items.TacticalMode

/**
 * Optimal range bonus maps to the tactical mode's max range "Div" attribute.
 */
private val TacticalModeEffectSourcesOptimalRangeBonusProperty = TacticalMode::maxRangeBonusDiv
