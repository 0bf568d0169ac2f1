/*
 * Property reference to utilityTemplate, readable from any CompositionExportTemplatesSettings
 * instance when invoked.
 */
package ixlavik.ui.settings

import kotlin.reflect.KProperty1
import ixlavik.CompositionExportTemplatesSettings

internal val compositionUtilityTemplate: KProperty1<CompositionExportTemplatesSettings, String> =
    CompositionExportTemplatesSettings::utilityTemplate
