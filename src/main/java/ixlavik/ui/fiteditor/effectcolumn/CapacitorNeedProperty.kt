/*
 * Delegates to Module::capacitorNeed so that a module's capacitor need attribute can be looked up.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.reflect.KProperty1

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object CapacitorNeedProperty : KProperty1<Module, AttributeProperty<*>> by Module::capacitorNeed
