/*
 * Reads a module's literalDuration attribute by delegating to the Module property reference.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.reflect.KProperty1

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object ScanTimeEffectProperty : KProperty1<Module, AttributeProperty<*>> by Module::literalDuration
