/*
 * Bound mutable property reference to StoredIxlavikReleasesSettings.latestSkippedVersionCode,
 * casting the receiver on each call.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LatestSkippedVersionCodeProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredIxlavikReleasesSettings::class.java, "latestSkippedVersionCode",
    "getLatestSkippedVersionCode()I", 0) {
  public override fun get(): Any? =
      (receiver as StoredIxlavikReleasesSettings).latestSkippedVersionCode

  /**
   * Any Number is narrowed by toInt, so a Long 5 stores 5 and 5.8 stores 5.
   */
  public override fun set(`value`: Any?) {
    (receiver as StoredIxlavikReleasesSettings).latestSkippedVersionCode = (value as Number).toInt()
  }
}
