/*
 * Bound mutable property reference to StoredSettings.regularFitExportOptions; set requires a
 * non-null FitExportOptionSettings and replaces the stored object, while get returns the one
 * currently held.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class RegularFitExportOptionsProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredSettings::class.java, "regularFitExportOptions",
    "getRegularFitExportOptions()Ltheorycrafter/FitExportOptionSettings;", 0) {
  public override fun get(): Any? = (receiver as StoredSettings).regularFitExportOptions

  public override fun set(`value`: Any?) {
    (receiver as StoredSettings).regularFitExportOptions = value as FitExportOptionSettings
  }
}
