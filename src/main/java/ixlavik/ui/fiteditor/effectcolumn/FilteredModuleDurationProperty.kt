/*
 * Another named reference to a module's activationDuration attribute, separate from
 * DpsDurationProperty.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.reflect.KProperty1

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object FilteredModuleDurationProperty : KProperty1<Module, AttributeProperty<*>> by Module::activationDuration
