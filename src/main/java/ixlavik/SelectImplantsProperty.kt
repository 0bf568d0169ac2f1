/*
 * Bound mutable property reference to StoredPackForBattleDialogSettings.selectImplants; get
 * returns the flag and set stores it, failing on null or any non-Boolean value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectImplantsProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredPackForBattleDialogSettings::class.java, "selectImplants", "getSelectImplants()Z", 0) {
  public override fun get(): Any? =
      (receiver as StoredPackForBattleDialogSettings).selectImplants

  public override fun set(`value`: Any?) {
    (receiver as StoredPackForBattleDialogSettings).selectImplants = value as Boolean
  }
}
