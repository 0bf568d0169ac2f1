/*
 * Bound mutable property reference to StoredPackForBattleDialogSettings.selectInterdictionProbes;
 * get returns the flag and set stores it, failing on null or any non-Boolean value, casting the
 * receiver each call.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectInterdictionProbesProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredPackForBattleDialogSettings::class.java, "selectInterdictionProbes",
    "getSelectInterdictionProbes()Z", 0) {
  public override fun get(): Any? =
      (receiver as StoredPackForBattleDialogSettings).selectInterdictionProbes

  public override fun set(`value`: Any?) {
    (receiver as StoredPackForBattleDialogSettings).selectInterdictionProbes = value as Boolean
  }
}
