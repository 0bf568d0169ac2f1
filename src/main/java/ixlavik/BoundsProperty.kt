/*
 * Bound mutable property reference to StoredWindowSettings.bounds; get and set cast the receiver
 * on each call, and set requires a non-null StoredWindowBounds value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class BoundsProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredWindowSettings::class.java, "bounds", "getBounds()Ltheorycrafter/StoredWindowBounds;", 0) {
  public override fun get(): Any? = (receiver as StoredWindowSettings).bounds

  public override fun set(`value`: Any?) {
    (receiver as StoredWindowSettings).bounds = value as StoredWindowBounds
  }
}
