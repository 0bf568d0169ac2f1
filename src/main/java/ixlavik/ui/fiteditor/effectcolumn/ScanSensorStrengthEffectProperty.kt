/*
 * Also resolves to a charge's baseScanSensorStrength, the same attribute that
 * ScanProbeStrengthBonusProperty reads.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.reflect.KProperty1

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Charge

internal object ScanSensorStrengthEffectProperty : KProperty1<Charge, AttributeProperty<*>> by Charge::baseScanSensorStrength
