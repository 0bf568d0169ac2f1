/*
 * Holds a module's power and CPU needs; either may be null.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Immutable

@Immutable
data class ModuleResourceNeeds(val power: Double?, val cpu: Double?)
