/*
 * Delegates to DroneGroup::damageMultiplier, exposing a drone group's damage multiplier attribute.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.reflect.KProperty1

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.DroneGroup

internal object SentryDamageProperty : KProperty1<DroneGroup, AttributeProperty<*>> by DroneGroup::damageMultiplier
