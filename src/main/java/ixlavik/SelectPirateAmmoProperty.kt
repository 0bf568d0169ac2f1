/*
 * Bound mutable property reference to StoredPackForBattleDialogSettings.selectPirateAmmo; get
 * returns the flag and set stores it, failing on null or any non-Boolean value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectPirateAmmoProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredPackForBattleDialogSettings::class.java, "selectPirateAmmo", "getSelectPirateAmmo()Z", 0) {
  public override fun get(): Any? =
      (receiver as StoredPackForBattleDialogSettings).selectPirateAmmo

  public override fun set(`value`: Any?) {
    (receiver as StoredPackForBattleDialogSettings).selectPirateAmmo = value as Boolean
  }
}
