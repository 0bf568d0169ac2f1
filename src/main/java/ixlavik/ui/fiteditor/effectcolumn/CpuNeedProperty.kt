/*
 * Gives a named property reference that reads a module's cpuNeed attribute.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.reflect.KProperty1

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object CpuNeedProperty : KProperty1<Module, AttributeProperty<*>> by Module::cpuNeed
