/*
 * A named reference that yields a module's shieldHpBoosted attribute through delegation.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.reflect.KProperty1

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module

internal object ShieldBoostAmountProperty : KProperty1<Module, AttributeProperty<*>> by Module::shieldHpBoosted
