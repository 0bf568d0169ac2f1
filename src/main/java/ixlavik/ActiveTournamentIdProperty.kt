/*
 * Bound mutable property reference to StoredSettings.activeTournamentId; each get and set casts
 * the receiver, and set fails on a null or non-String value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ActiveTournamentIdProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredSettings::class.java, "activeTournamentId", "getActiveTournamentId()Ljava/lang/String;", 0) {
  public override fun get(): Any? = (receiver as StoredSettings).activeTournamentId

  public override fun set(`value`: Any?) {
    (receiver as StoredSettings).activeTournamentId = value as String
  }
}
