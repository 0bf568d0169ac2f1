package ixlavik.ui.fiteditor

import eve.data.EveData
import eve.data.EveItemType
import eve.data.typeid.isBombLauncher
import eve.data.typeid.isCapBooster
import eve.data.typeid.isCommandBurst
import eve.data.typeid.isDefenderMissileLauncher
import eve.data.typeid.isEnergyWeapon
import eve.data.typeid.isEntropicDisintegrator
import eve.data.typeid.isHybridWeapon
import eve.data.typeid.isInterdictionSphereLauncher
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isProjectileWeapon
import eve.data.typeid.isVortonProjector
import eve.data.types.ChargeType
import eve.data.types.ModuleType

/**
 * Whether the item is a charge that some module accepted by [isLoader] loads.
 */
private fun EveData.isChargeLoadedBy(item: EveItemType, isLoader: EveData.(ModuleType) -> Boolean): Boolean =
    (item is ChargeType) && moduleTypes.any { (item.group.id in it.chargeGroupIds) && isLoader(it) }

/** Whether the item is ammunition of a weapon: turret charges, crystals, missiles, bombs. */
fun itemIsAmmo(eveData: EveData, item: EveItemType): Boolean = eveData.isChargeLoadedBy(item) {
    // A charge counts as ammo when some module of these weapon kinds lists its group among its
    // charge groups. All module types are scanned on each call, so a charge shared with a
    // non-weapon module still counts if any weapon also loads it.
    isEnergyWeapon(it) || isHybridWeapon(it) || isProjectileWeapon(it) || isMissileLauncher(it) ||
            isDefenderMissileLauncher(it) || isBombLauncher(it) || isVortonProjector(it) || isEntropicDisintegrator(it)
}

/** Whether the item is a capacitor booster charge. */
fun itemIsCapBooster(eveData: EveData, item: EveItemType): Boolean =
    (item is ChargeType) && isCapBooster(eveData, item)

/** Whether the item is a command burst charge. */
fun itemIsCommandBurstCharge(eveData: EveData, item: EveItemType): Boolean =
    eveData.isChargeLoadedBy(item) { isCommandBurst(it) }

/** Whether the item is a probe of an interdiction sphere launcher. */
fun itemIsInterdictionSphereLauncherProbe(eveData: EveData, item: EveItemType): Boolean =
    eveData.isChargeLoadedBy(item) { isInterdictionSphereLauncher(it) }

/** Whether the item is a script (which changes what its module does, and is not used up). */
fun isScript(item: EveItemType): Boolean =
    (item is ChargeType) && item.group.name.endsWith("Script")
