package ixlavik

import analytics.AnalyticsEndpoint
import kotlinx.serialization.json.Json

/**
 * Reports the user's analytics consent, a decline included, under the analytics client id.
 */
fun Settings.AnalyticsSettings.reportTrackingConsent(consent: AnalyticsConsent) {
    // The consent goes out under its enum name, so a decline is sent as "No".
    val payload = EventPayload(clientId, name = "tracking_consent", params = mapOf("consent" to consent.name))
    AnalyticsEndpoint.collect(Json.encodeToString(payload))
}
