package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.items.TacticalMode

/**
 * Targeting range bonus reads the tactical mode's targeting range "Div" attribute.
 */
private val TacticalModeEffectSourcesTargetingRangeBonusProperty = TacticalMode::targetingRangeBonusDiv
