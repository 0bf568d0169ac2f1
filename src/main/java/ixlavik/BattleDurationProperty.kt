/*
 * Bound mutable property reference to StoredPackForBattleDialogSettings.battleDuration, reading
 * and writing through a receiver cast on every call.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class BattleDurationProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredPackForBattleDialogSettings::class.java, "battleDuration", "getBattleDuration()I", 0) {
  public override fun get(): Any? = (receiver as StoredPackForBattleDialogSettings).battleDuration

  /**
   * Any Number is accepted and truncated by toInt, so 2.9 stores 2.
   */
  public override fun set(`value`: Any?) {
    (receiver as StoredPackForBattleDialogSettings).battleDuration = (value as Number).toInt()
  }
}
