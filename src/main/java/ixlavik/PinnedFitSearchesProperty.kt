/*
 * Bound mutable property reference to StoredSettings.pinnedFitSearches; set verifies only that the
 * value is a List, as the String element type is erased at runtime.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class PinnedFitSearchesProperty(
  receiver: Any?,
) : MutablePropertyReference0Impl(receiver, StoredSettings::class.java, "pinnedFitSearches",
    "getPinnedFitSearches()Ljava/util/List;", 0) {
  public override fun get(): Any? = (receiver as StoredSettings).pinnedFitSearches

  public override fun set(`value`: Any?) {
    (receiver as StoredSettings).pinnedFitSearches = value as List<String>
  }
}
