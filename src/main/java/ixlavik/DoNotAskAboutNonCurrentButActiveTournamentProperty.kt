/*
 * Bound mutable property reference to StoredSettings.doNotAskAboutNonCurrentButActiveTournament;
 * get returns the current flag and set stores a Boolean, failing on null or any other type.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DoNotAskAboutNonCurrentButActiveTournamentProperty(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, StoredSettings::class.java, "doNotAskAboutNonCurrentButActiveTournament",
    "getDoNotAskAboutNonCurrentButActiveTournament()Z", 0) {
  public override fun get(): Any? =
      (receiver as StoredSettings).doNotAskAboutNonCurrentButActiveTournament

  public override fun set(`value`: Any?) {
    (receiver as StoredSettings).doNotAskAboutNonCurrentButActiveTournament = value as Boolean
  }
}
