/*
 * Bound mutable property reference to StoredIxlavikReleasesSettings.notifyOnNewRelease; get
 * returns the flag and set stores it, failing on null or any non-Boolean value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class NotifyOnNewReleaseProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredIxlavikReleasesSettings::class.java, "notifyOnNewRelease", "getNotifyOnNewRelease()Z", 0) {
  public override fun get(): Any? =
      (receiver as StoredIxlavikReleasesSettings).notifyOnNewRelease

  public override fun set(`value`: Any?) {
    (receiver as StoredIxlavikReleasesSettings).notifyOnNewRelease = value as Boolean
  }
}
