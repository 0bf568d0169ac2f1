// Stand-in for the analytics collection endpoint (a server, not rebuilt here): it takes the JSON
// body that an event report posts, keeps it and logs it.
package analytics

import java.util.concurrent.CopyOnWriteArrayList

object AnalyticsEndpoint {
    private val received = CopyOnWriteArrayList<String>()

    /** The bodies received so far, oldest first. */
    val receivedBodies: List<String> get() = received.toList()

    fun collect(jsonBody: String) {
        received += jsonBody
        println("Analytics stand-in received: $jsonBody")
    }
}
