/*
 * Bound mutable property reference whose get and set target
 * StoredOptionalDronesGraphSettings.includeDrones, casting the receiver on each call; set accepts
 * only a non-null Boolean.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IncludeWebDronesProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredOptionalDronesGraphSettings::class.java, "includeDrones", "getIncludeDrones()Z", 0) {
  public override fun get(): Any? = (receiver as StoredOptionalDronesGraphSettings).includeDrones

  public override fun set(`value`: Any?) {
    (receiver as StoredOptionalDronesGraphSettings).includeDrones = value as Boolean
  }
}
