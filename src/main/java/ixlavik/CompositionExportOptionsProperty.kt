/*
 * Bound mutable property reference to StoredSettings.compositionExportOptions; get returns the
 * current object and set replaces it, requiring a non-null CompositionExportOptionSettings, with
 * the receiver cast on each call.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class CompositionExportOptionsProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredSettings::class.java, "compositionExportOptions",
    "getCompositionExportOptions()Ltheorycrafter/CompositionExportOptionSettings;", 0) {
  public override fun get(): Any? = (receiver as StoredSettings).compositionExportOptions

  public override fun set(`value`: Any?) {
    (receiver as
        StoredSettings).compositionExportOptions = value as CompositionExportOptionSettings
  }
}
