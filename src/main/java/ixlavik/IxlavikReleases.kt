/*
 * Reads the development, beta and stable release info once, at construction; each one is nullable,
 * and get returns the field for the given ReleaseType.
 */
package ixlavik

import kotlinx.serialization.json.JsonObject

class IxlavikReleases(json: JsonObject) {
    val development: ReleaseInfo? = json.releaseInfo(ReleaseType.Development)
    val beta: ReleaseInfo? = json.releaseInfo(ReleaseType.Beta)
    val stable: ReleaseInfo? = json.releaseInfo(ReleaseType.Stable)

    operator fun get(releaseType: ReleaseType): ReleaseInfo? = when (releaseType) {
        ReleaseType.Development -> development
        ReleaseType.Beta -> beta
        ReleaseType.Stable -> stable
    }
}
