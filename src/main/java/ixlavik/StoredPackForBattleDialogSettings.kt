/*
 * Holds serializable, mutable settings for a dialog: a battle length in seconds plus one on/off
 * flag per kind of item to select, with every flag on by default.
 */
package ixlavik

import kotlin.time.Duration.Companion.minutes
import kotlinx.serialization.Serializable

/**
 * The default battleDuration is 10 minutes converted to whole seconds, which gives 600.
 */
@Serializable
data class StoredPackForBattleDialogSettings(
    var battleDuration: Int = 10.minutes.inWholeSeconds.toInt(),
    var selectTech1Ammo: Boolean = true,
    var selectFactionAmmo: Boolean = true,
    var selectPirateAmmo: Boolean = true,
    var selectTech2Ammo: Boolean = true,
    var selectScripts: Boolean = true,
    var selectCommandBurstCharges: Boolean = true,
    var selectCapBoosters: Boolean = true,
    var selectInterdictionProbes: Boolean = true,
    var selectBoosters: Boolean = true,
    var selectImplants: Boolean = true,
)
