/*
 * Bound mutable property reference to StoredIxlavikReleasesSettings.upgradeLane; get returns the
 * current ReleaseType and set replaces it, failing on null or any non-ReleaseType value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class UpgradeLaneProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredIxlavikReleasesSettings::class.java, "upgradeLane",
    "getUpgradeLane()Ltheorycrafter/ReleaseType;", 0) {
  public override fun get(): Any? = (receiver as StoredIxlavikReleasesSettings).upgradeLane

  public override fun set(`value`: Any?) {
    (receiver as StoredIxlavikReleasesSettings).upgradeLane = value as ReleaseType
  }
}
