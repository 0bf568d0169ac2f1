/*
 * Bound mutable property reference to StoredIxlavikReleasesSettings.latestReleaseVersionCode; set
 * checks only that the value is a Map, since the ReleaseType and Int type arguments are erased at
 * runtime.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LatestReleaseVersionCodeProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredIxlavikReleasesSettings::class.java, "latestReleaseVersionCode",
    "getLatestReleaseVersionCode()Ljava/util/Map;", 0) {
  public override fun get(): Any? =
      (receiver as StoredIxlavikReleasesSettings).latestReleaseVersionCode

  public override fun set(`value`: Any?) {
    (receiver as StoredIxlavikReleasesSettings).latestReleaseVersionCode = value as
        Map<ReleaseType, Int>
  }
}
