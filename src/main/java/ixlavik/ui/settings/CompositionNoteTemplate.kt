/*
 * Property reference to noteTemplate, usable as a getter on any
 * CompositionExportTemplatesSettings.
 */
package ixlavik.ui.settings

import kotlin.reflect.KProperty1
import ixlavik.CompositionExportTemplatesSettings

internal val compositionNoteTemplate: KProperty1<CompositionExportTemplatesSettings, String> =
    CompositionExportTemplatesSettings::noteTemplate
