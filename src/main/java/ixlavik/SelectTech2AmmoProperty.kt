/*
 * Bound mutable property reference to StoredPackForBattleDialogSettings.selectTech2Ammo; get
 * returns the flag and set stores it, failing on null or any non-Boolean value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectTech2AmmoProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredPackForBattleDialogSettings::class.java, "selectTech2Ammo", "getSelectTech2Ammo()Z", 0) {
  public override fun get(): Any? =
      (receiver as StoredPackForBattleDialogSettings).selectTech2Ammo

  public override fun set(`value`: Any?) {
    (receiver as StoredPackForBattleDialogSettings).selectTech2Ammo = value as Boolean
  }
}
