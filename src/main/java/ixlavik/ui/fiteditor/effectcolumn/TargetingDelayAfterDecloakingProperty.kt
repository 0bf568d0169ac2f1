/*
 * Reads a module's decloakTargetingDelay attribute through a delegated property reference object.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.reflect.KProperty1

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object TargetingDelayAfterDecloakingProperty : KProperty1<Module, AttributeProperty<*>> by Module::decloakTargetingDelay
