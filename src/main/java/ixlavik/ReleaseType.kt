/*
 * Enumerates release channels, each with an id equal to its serialized name and a label that
 * toString returns.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ReleaseType(val id: String, val displayName: String) {
    @SerialName("stable") Stable("stable", "Stable"),
    @SerialName("beta") Beta("beta", "Beta"),
    @SerialName("dev") Development("dev", "Development");

    override fun toString() = displayName

    companion object {
        /**
         * Throws NoSuchElementException for an unknown id.
         */
        fun byId(id: String): ReleaseType = entries.first { it.id == id }
    }
}
