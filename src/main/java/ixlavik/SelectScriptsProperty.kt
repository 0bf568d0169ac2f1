/*
 * Bound mutable property reference to StoredPackForBattleDialogSettings.selectScripts; get returns
 * the flag and set stores it, failing on null or any non-Boolean value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SelectScriptsProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredPackForBattleDialogSettings::class.java, "selectScripts", "getSelectScripts()Z", 0) {
  public override fun get(): Any? =
      (receiver as StoredPackForBattleDialogSettings).selectScripts

  public override fun set(`value`: Any?) {
    (receiver as StoredPackForBattleDialogSettings).selectScripts = value as Boolean
  }
}
