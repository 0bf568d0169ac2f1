/*
 * Property reference to shipTemplate, readable from any CompositionExportTemplatesSettings
 * instance when invoked.
 */
package ixlavik.ui.settings

import kotlin.reflect.KProperty1
import ixlavik.CompositionExportTemplatesSettings

internal val compositionShipTemplate: KProperty1<CompositionExportTemplatesSettings, String> =
    CompositionExportTemplatesSettings::shipTemplate
