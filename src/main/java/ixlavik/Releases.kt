/*
 * Downloads the release feed, parses its body as a JSON object into IxlavikReleases and returns
 * any problem as a failure string rather than throwing; a composable wrapper exposes that result
 * as state that stays null until loading ends.
 */
package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import ixlavik.utils.httpClientEngineFactory
import ixlavik.utils.ValueOrError

/**
 * Uses the default date style of the default locale.
 */
val IXLAVIK_RELEASE_DATE_FORMAT: DateFormat =
    SimpleDateFormat.getDateInstance()

/**
 * The release feed. The system property "ixlavik.releasesUrl" points it elsewhere, for example at
 * a feed served on this machine.
 */
val IXLAVIK_RELEASES_URL: String
    get() = System.getProperty("ixlavik.releasesUrl") ?: "https://app-updates.example/releases.json"

/**
 * Null when the feed has no entry under the type's id.
 */
internal fun JsonObject.releaseInfo(type: ReleaseType): ReleaseInfo? = this[type.id]?.jsonObject?.let(::ReleaseInfo)

/**
 * Every exception, non-success statuses included, becomes a failure value instead of propagating.
 */
suspend fun loadLatestIxlavikReleases(): ValueOrError<IxlavikReleases, String> = try {
    HttpClient(httpClientEngineFactory).use { client ->
        val response = client.get(IXLAVIK_RELEASES_URL)

        if (response.status.isSuccess()) {
            // A body that is valid JSON but not an object fails this cast and lands in the catch.
            val json = Json.parseToJsonElement(response.bodyAsText()) as JsonObject
            ValueOrError.success(IxlavikReleases(
                json
            ))
        }
        else throw IOException("Response status: ${response.status}")
    }
} catch (exception: Exception) {
    // A 404 response yields the line "IOException Response status: 404 Not Found" under the
    // heading.
    ValueOrError.failure(
        "Error retrieving latest version information:\n" +
                "${exception::class.simpleName} ${exception.message}"
    )
}

@Composable
fun loadLatestIxlavikReleasesAsState(): State<ValueOrError<IxlavikReleases, String>?>
        = produceState<ValueOrError<IxlavikReleases, String>?>(null) {
    // Runs the network call on the IO dispatcher; the null start value marks that loading is still
    // under way.
    value = withContext(Dispatchers.IO) { loadLatestIxlavikReleases() }
}
