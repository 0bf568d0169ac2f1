/*
 * Bound mutable property reference to StoredTournamentWindowSettings.tournamentId; get and set
 * cast the receiver on each call, and set fails on a null or non-String value.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class TournamentIdProperty(receiver: Any?) : MutablePropertyReference0Impl(receiver,
    StoredTournamentWindowSettings::class.java, "tournamentId", "getTournamentId()Ljava/lang/String;", 0) {
  public override fun get(): Any? = (receiver as StoredTournamentWindowSettings).tournamentId

  public override fun set(`value`: Any?) {
    (receiver as StoredTournamentWindowSettings).tournamentId = value as String
  }
}
