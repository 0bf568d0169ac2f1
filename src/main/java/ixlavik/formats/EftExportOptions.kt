package ixlavik.formats

import kotlinx.serialization.Serializable

/**
 * What a fit written as EFT text includes beyond the ship, its modules and drones.
 */
@Serializable
data class EftExportOptions(
    val loadedCharges: Boolean,
    val implants: Boolean,
    val boosters: Boolean,
    val cargo: Boolean,
    val mutatedAttributes: Boolean,
) {
    companion object {
        /**
         * Every optional part is switched on, so a fit written with these options carries all it
         * can.
         */
        val includeAll = EftExportOptions(
            loadedCharges = true,
            implants = true,
            boosters = true,
            cargo = true,
            mutatedAttributes = true,
        )
    }
}
