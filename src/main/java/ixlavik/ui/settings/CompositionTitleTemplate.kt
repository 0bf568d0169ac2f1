/*
 * Property reference to titleTemplate, usable as a getter on any
 * CompositionExportTemplatesSettings.
 */
package ixlavik.ui.settings

import kotlin.reflect.KProperty1
import ixlavik.CompositionExportTemplatesSettings

internal val compositionTitleTemplate: KProperty1<CompositionExportTemplatesSettings, String> =
    CompositionExportTemplatesSettings::titleTemplate
