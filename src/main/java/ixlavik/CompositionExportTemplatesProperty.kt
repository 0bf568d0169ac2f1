/*
 * Bound mutable property reference to StoredSettings.compositionExportTemplates; get returns the
 * stored object and set replaces it, requiring a non-null CompositionExportTemplatesSettings, with
 * the receiver cast on every call.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class CompositionExportTemplatesProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredSettings::class.java, "compositionExportTemplates",
    "getCompositionExportTemplates()Ltheorycrafter/CompositionExportTemplatesSettings;", 0) {
  public override fun get(): Any? = (receiver as StoredSettings).compositionExportTemplates

  public override fun set(`value`: Any?) {
    (receiver as
        StoredSettings).compositionExportTemplates = value as CompositionExportTemplatesSettings
  }
}
