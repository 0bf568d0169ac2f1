/*
 * Wraps a release-description JSON object and reads each field from it anew on every property
 * access, so a missing key throws NullPointerException there rather than at construction.
 */
package ixlavik

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

data class ReleaseInfo(private val json: JsonObject) {

    val timestampSeconds: Long
        get() = json["timestamp"]!!.jsonPrimitive.long

    val versionCode: Int
        get() = json["versionCode"]!!.jsonPrimitive.int

    val versionName: String
        get() = json["versionName"]!!.jsonPrimitive.content

    val releaseNote: String
        get() = json["releaseNote"]!!.jsonPrimitive.content

    val infoUrl: String
        get() = json["infoUrl"]!!.jsonPrimitive.content

    // Formatted once, on first access
    val displayReleaseDate: String by lazy {
        IXLAVIK_RELEASE_DATE_FORMAT.format(timestampSeconds * 1000L)
    }
}
