/*
 * Bound mutable property reference to StoredLockTimeGraphSettings.virtualFitScanResolution,
 * casting the receiver on each call.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class VirtualFitScanResolutionProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredLockTimeGraphSettings::class.java, "virtualFitScanResolution", "getVirtualFitScanResolution()D", 0) {
  public override fun get(): Any? =
      (receiver as StoredLockTimeGraphSettings).virtualFitScanResolution

  public override fun set(`value`: Any?) {
    (receiver as StoredLockTimeGraphSettings).virtualFitScanResolution = (value as Number).toDouble()
  }
}
