/*
 * Defines the fixed set of item categories a user can tick, each pairing a display name, a
 * selection flag and a predicate over EveData and an item type. The companion's factory takes the
 * flag by running a selector on the pack-for-battle dialog settings, so each category holds the
 * settings' own MutableState and toggling it changes the setting. All gathers the ten categories
 * in one fixed order.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState

import eve.data.EveData
import eve.data.EveItemType
import eve.data.typeid.isElitePirateFactionItem
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isTech1Item
import eve.data.typeid.isTech2Item
import eve.data.types.BoosterType
import eve.data.types.ImplantType

import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings

/**
 * A category of items, with its selection state and the filter matching its items.
 */
class ItemCategory(val name: String, val selected: MutableState<Boolean>, val filter: (EveData, EveItemType) -> Boolean) {

    companion object {
        /**
         * A lambda as second argument resolves here, not to the constructor, which needs a
         * MutableState; the selector runs at once on the current settings.
         */
        inline fun ItemCategory(name: String, selected: IxlavikSettings.PackForBattleDialogSettings.() -> MutableState<Boolean>, noinline filter: (EveData, EveItemType) -> Boolean) = ItemCategory(
            name,
            IxlavikContext.settings.packForBattleDialogSettings.selected(),
            filter
        )

        /**
         * All categories are built when the companion is first accessed, so
         * IxlavikContext.settings must be ready by then.
         */
        val Tech1Ammo = ItemCategory("Tech 1 Ammo", { selectTech1Ammo }, { eveData, item -> itemIsAmmo(eveData, item) && isTech1Item(eveData, item) })
        val FactionAmmo = ItemCategory("Faction Ammo", { selectFactionAmmo }, { eveData, item -> itemIsAmmo(eveData, item) && isEmpireNavyFactionItem(eveData, item) })
        val ElitePirateAmmo = ItemCategory("Pirate Ammo", { selectPirateAmmo }, { eveData, item -> itemIsAmmo(eveData, item) && isElitePirateFactionItem(eveData, item) })
        val Tech2Ammo = ItemCategory("Tech 2 Ammo", { selectTech2Ammo }, { eveData, item -> itemIsAmmo(eveData, item) && isTech2Item(eveData, item) })
        val Scripts = ItemCategory("Scripts", { selectScripts }, { _, item -> isScript(item) })
        val CommandBurst = ItemCategory("Command Burst Charges", { selectCommandBurstCharges }, { eveData, item -> itemIsCommandBurstCharge(eveData, item) })
        val CapBooster = ItemCategory("Cap Boosters", { selectCapBoosters }, { eveData, item -> itemIsCapBooster(eveData, item) })
        val InterdictionSphereProbe = ItemCategory("Interdiction Probes", { selectInterdictionProbes }, { eveData, item -> itemIsInterdictionSphereLauncherProbe(eveData, item) })
        /**
         * Boosters and Implants match by Kotlin type alone, while the ammo categories also test
         * tech level or faction.
         */
        val Boosters = ItemCategory("Boosters", { selectBoosters }, { _, item -> item is BoosterType })
        val Implants = ItemCategory("Implants", { selectImplants }, { _, item -> item is ImplantType })

        /**
         * Holds the same instances as the named properties, so both reach the same state.
         */
        val All = listOf(
            Tech1Ammo,
            FactionAmmo,
            ElitePirateAmmo,
            Tech2Ammo,
            Scripts,
            CommandBurst,
            CapBooster,
            InterdictionSphereProbe,
            Boosters,
            Implants
        )
    }

}
