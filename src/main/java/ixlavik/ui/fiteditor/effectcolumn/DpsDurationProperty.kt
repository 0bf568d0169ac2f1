/*
 * Reads a module's activationDuration; DpsEffectSource passes it to anyAffectedModuleProperty to
 * find the duration attribute.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.reflect.KProperty1

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object DpsDurationProperty : KProperty1<Module, AttributeProperty<*>> by Module::activationDuration
