/*
 * Serializable named event whose parameters are all string-to-string pairs.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
data class Event(
    val name: String,
    val params: Map<String, String>,
)
