/*
 * Bound mutable property reference to StoredPackForBattleDialogSettings.selectFactionAmmo; get
 * returns the flag and set stores it, failing on null or any non-Boolean value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectFactionAmmoProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredPackForBattleDialogSettings::class.java, "selectFactionAmmo", "getSelectFactionAmmo()Z", 0) {
  public override fun get(): Any? =
      (receiver as StoredPackForBattleDialogSettings).selectFactionAmmo

  public override fun set(`value`: Any?) {
    (receiver as StoredPackForBattleDialogSettings).selectFactionAmmo = value as Boolean
  }
}
