/*
 * Serializable window settings that carry only optional stored bounds.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
data class SimpleStoredWindowSettings(
    override var bounds: StoredWindowBounds? = null,
) : StoredWindowSettings
