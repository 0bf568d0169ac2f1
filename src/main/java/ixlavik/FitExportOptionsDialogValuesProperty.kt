/*
 * Bound mutable property reference to StoredSettings.fitExportOptionsDialogValues; set requires a
 * non-null FitExportOptionSettings and replaces the stored object, while get returns whatever is
 * currently held.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FitExportOptionsDialogValuesProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredSettings::class.java, "fitExportOptionsDialogValues",
    "getFitExportOptionsDialogValues()Ltheorycrafter/FitExportOptionSettings;", 0) {
  public override fun get(): Any? = (receiver as StoredSettings).fitExportOptionsDialogValues

  public override fun set(`value`: Any?) {
    (receiver as StoredSettings).fitExportOptionsDialogValues = value as FitExportOptionSettings
  }
}
