/*
 * Bound mutable property reference to StoredPackForBattleDialogSettings.selectCommandBurstCharges;
 * get returns the flag and set stores it, failing on null or any non-Boolean value, with the
 * receiver cast on each call.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectCommandBurstChargesProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredPackForBattleDialogSettings::class.java, "selectCommandBurstCharges",
    "getSelectCommandBurstCharges()Z", 0) {
  public override fun get(): Any? =
      (receiver as StoredPackForBattleDialogSettings).selectCommandBurstCharges

  public override fun set(`value`: Any?) {
    (receiver as StoredPackForBattleDialogSettings).selectCommandBurstCharges = value as Boolean
  }
}
