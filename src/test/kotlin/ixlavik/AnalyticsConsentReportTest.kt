/*
 * Checks that setting analytics consent to No stores the choice and reports a tracking_consent
 * event under the client id.
 */
package ixlavik

import analytics.AnalyticsEndpoint
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class AnalyticsConsentReportTest {
    @Test
    fun `a consent change, a decline included, is stored and reported under the client id`() {
        val settings = IxlavikSettings(StoredSettings(), null)
        settings.analytics.consent = AnalyticsConsent.No
        assertEquals(AnalyticsConsent.No, settings.analytics.consent)

        val expected = EventPayload(settings.analytics.clientId, "tracking_consent", mapOf("consent" to "No"))
        val deadline = System.currentTimeMillis() + 5_000
        // Each body is decoded and compared as a whole payload, so other events received meanwhile
        // are ignored. The loop allows the report to arrive after the setter returns, and fails
        // after five seconds.
        while (AnalyticsEndpoint.receivedBodies.none { Json.decodeFromString<EventPayload>(it) == expected }) {
            check(System.currentTimeMillis() < deadline) { "No consent report received" }
            Thread.sleep(20)
        }
    }
}
