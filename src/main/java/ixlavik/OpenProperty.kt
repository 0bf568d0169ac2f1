/*
 * Bound mutable property reference to StoredWindowSettingsWithOpenState.open; set accepts only a
 * non-null Boolean, and the receiver is cast on each call.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class OpenProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredWindowSettingsWithOpenState::class.java, "open", "getOpen()Z", 0) {
  public override fun get(): Any? = (receiver as StoredWindowSettingsWithOpenState).open

  public override fun set(`value`: Any?) {
    (receiver as StoredWindowSettingsWithOpenState).open = value as Boolean
  }
}
