/*
 * Bound mutable property reference to StoredPackForBattleDialogSettings.selectBoosters; get
 * returns the flag and set stores it, failing on null or any non-Boolean value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectBoostersProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredPackForBattleDialogSettings::class.java, "selectBoosters", "getSelectBoosters()Z", 0) {
  public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).selectBoosters

  public override fun set(`value`: Any?) {
    (receiver as StoredPackForBattleDialogSettings).selectBoosters = value as Boolean
  }
}
