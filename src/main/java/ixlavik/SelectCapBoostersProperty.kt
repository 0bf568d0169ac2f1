/*
 * Bound mutable property reference to StoredPackForBattleDialogSettings.selectCapBoosters; get
 * returns the flag and set stores it, failing on null or any non-Boolean value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectCapBoostersProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredPackForBattleDialogSettings::class.java, "selectCapBoosters", "getSelectCapBoosters()Z", 0) {
  public override fun get(): Any? =
      (receiver as StoredPackForBattleDialogSettings).selectCapBoosters

  public override fun set(`value`: Any?) {
    (receiver as StoredPackForBattleDialogSettings).selectCapBoosters = value as Boolean
  }
}
