/*
 * Reads a charge's baseScanSensorStrength attribute through a named property reference object.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.reflect.KProperty1

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Charge

internal object ScanProbeStrengthBonusProperty : KProperty1<Charge, AttributeProperty<*>> by Charge::baseScanSensorStrength
