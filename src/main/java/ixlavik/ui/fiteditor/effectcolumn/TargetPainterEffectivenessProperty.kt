/*
 * Delegates to Module::signatureRadiusBonus so that a module's signature radius bonus attribute
 * can be read.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.reflect.KProperty1

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object TargetPainterEffectivenessProperty : KProperty1<Module, AttributeProperty<*>> by Module::signatureRadiusBonus
