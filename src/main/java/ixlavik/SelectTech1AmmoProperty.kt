/*
 * Bound mutable property reference to StoredPackForBattleDialogSettings.selectTech1Ammo; get
 * returns the flag and set stores it, failing on null or any non-Boolean value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectTech1AmmoProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredPackForBattleDialogSettings::class.java, "selectTech1Ammo", "getSelectTech1Ammo()Z", 0) {
  public override fun get(): Any? =
      (receiver as StoredPackForBattleDialogSettings).selectTech1Ammo

  public override fun set(`value`: Any?) {
    (receiver as StoredPackForBattleDialogSettings).selectTech1Ammo = value as Boolean
  }
}
