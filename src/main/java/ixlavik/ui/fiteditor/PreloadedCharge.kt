/*
 * Chooses which charge to put into a module that has just been fitted, and says whether such a
 * module gets one at all. Both public entry points first ask the active tournament rules, and
 * their answer wins when its flag is set. Otherwise preloadedCharge tests the module's kind in
 * order and passes the module's compatible charges to a private selector that ranks them by
 * damage, range, volume, meta group or a fixed preference list. consistentMaxByOrNull breaks ties
 * by name so that the same inputs always give the same pick. hasPreloadedCharge tests the same
 * module kinds as preloadedCharge, so a kind added to one and not the other would make the two
 * disagree.
 */
package ixlavik.ui.fiteditor

import eve.data.EveData
import eve.data.EveItemType
import eve.data.ItemSize
import eve.data.typeid.isAncillaryArmorRepairer
import eve.data.typeid.isAncillaryRemoteArmorRepairer
import eve.data.typeid.isAncillaryRemoteShieldBooster
import eve.data.typeid.isAncillaryShieldBooster
import eve.data.typeid.isBombLauncher
import eve.data.typeid.isBreacherPodLauncher
import eve.data.typeid.isCapacitorBooster
import eve.data.typeid.isCommandBurst
import eve.data.typeid.isDefenderMissileLauncher
import eve.data.typeid.isEnergyWeapon
import eve.data.typeid.isEntropicDisintegrator
import eve.data.typeid.isHybridWeapon
import eve.data.typeid.isInterdictionSphereLauncher
import eve.data.typeid.isMissileGuidanceComputer
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isOmnidirectionalTrackingLink
import eve.data.typeid.isProjectileWeapon
import eve.data.typeid.isRemoteSensorDampener
import eve.data.typeid.isRemoteTrackingComputer
import eve.data.typeid.isScanProbeLauncher
import eve.data.typeid.isSurveyProbeLauncher
import eve.data.typeid.isTrackingComputer
import eve.data.typeid.isVortonProjector
import eve.data.typeid.isWeaponDisruptor
import eve.data.typeid.isElitePirateFactionItem
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isLowTierPirateFactionItem
import eve.data.typeid.isTech2Item
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.utils.associateWithIndex
import kotlinx.coroutines.runBlocking

/**
 * Returns the charge that should be loaded into a newly fitted module of the given type.
 * The active tournament rules, if any, may override the choice.
 */
fun preloadedCharge(eveData: EveData, fit: Fit, moduleType: ModuleType): ChargeType? {
    // Fetched before the tournament check because the rules also receive this list and choose from
    // it.
    val charges = eveData.chargesForModule(moduleType)
    val shipType = fit.ship.type
    val tournamentRules = IxlavikContext.tournaments.activeRules
    if (tournamentRules != null) {
        // The rules return a pair. Only when use is true is their charge returned, and it may be
        // null, so a rule can force an empty module. When use is false the default selection below
        // runs.
        val (use, chargeType) = tournamentRules.fittingRules.preloadedCharge(eveData, fit, moduleType, charges)
        if (use)
            return chargeType
    }

    // The branches are checked top to bottom and the first matching test wins. Each selector gets
    // only the charges compatible with this module, so an empty list makes most selectors return
    // null.
    return when {
        eveData.isCapacitorBooster(moduleType) -> charges.forCapacitorBooster()
        eveData.isAncillaryArmorRepairer(moduleType) -> charges.forAncillaryArmorRepairer()
        // Remote ancillary armor repairers reuse the local repairer's selector, and the remote
        // shield variant below does the same.
        eveData.isAncillaryRemoteArmorRepairer(moduleType) -> charges.forAncillaryArmorRepairer()
        eveData.isAncillaryShieldBooster(moduleType) -> charges.forAncillaryShieldBooster()
        eveData.isAncillaryRemoteShieldBooster(moduleType) -> charges.forAncillaryShieldBooster()
        eveData.isBombLauncher(moduleType) -> charges.forBombLauncher(shipType, moduleType)
        eveData.isInterdictionSphereLauncher(moduleType) -> charges.forInterdictionSphereLauncher(eveData)
        eveData.isEnergyWeapon(moduleType) -> charges.forEnergyTurret(eveData, moduleType)
        eveData.isHybridWeapon(moduleType) -> charges.forHybridTurret(eveData, shipType, moduleType)
        eveData.isProjectileWeapon(moduleType) -> charges.forProjectileTurret(eveData, moduleType)
        eveData.isVortonProjector(moduleType) -> charges.forVortonProjector(eveData)
        eveData.isEntropicDisintegrator(moduleType) -> charges.forEntropicDisintegrator()
        eveData.isBreacherPodLauncher(moduleType) -> charges.forBreacherPodLauncher()
        eveData.isScanProbeLauncher(moduleType) -> charges.forScanProbeLauncher(eveData)
        eveData.isSurveyProbeLauncher(moduleType) -> charges.forSurveyProbeLauncher()
        eveData.isMissileLauncher(moduleType) -> charges.forMissileLauncher(eveData, fit, moduleType)
        eveData.isDefenderMissileLauncher(moduleType) -> charges.forDefenderMissileLauncher(moduleType)
        eveData.isTrackingComputer(moduleType) -> charges.forTrackingComputer()
        eveData.isMissileGuidanceComputer(moduleType) -> charges.forGuidanceComputer()
        eveData.isOmnidirectionalTrackingLink(moduleType) -> charges.forOmnidirectionalTrackingLink()
        eveData.isRemoteTrackingComputer(moduleType) -> charges.forRemoteTrackingComputer()
        eveData.isRemoteSensorDampener(moduleType) -> charges.forRemoteSensorDampener()
        eveData.isWeaponDisruptor(moduleType) -> charges.forWeaponDisruptor()
        eveData.isCommandBurst(moduleType) -> charges.forCommandBurst(eveData, fit)
        else -> null
    }
}

/**
 * Returns whether a newly fitted module of the given type gets a preloaded charge.
 * The active tournament rules, if any, may override the answer.
 */
fun hasPreloadedCharge(eveData: EveData, fit: Fit, moduleType: ModuleType): Boolean {
    // Same tournament override as in preloadedCharge: a rule result with use set to true replaces
    // the default answer.
    val charges = eveData.chargesForModule(moduleType)
    val tournamentRules = IxlavikContext.tournaments.activeRules
    if (tournamentRules != null) {
        val (use, result) = tournamentRules.fittingRules.hasPreloadedCharge(eveData, fit, moduleType, charges)
        if (use)
            return result
    }

    // These are the same module-kind tests, in the same order, as the when in preloadedCharge.
    return eveData.isCapacitorBooster(moduleType)
            || eveData.isAncillaryArmorRepairer(moduleType)
            || eveData.isAncillaryRemoteArmorRepairer(moduleType)
            || eveData.isAncillaryShieldBooster(moduleType)
            || eveData.isAncillaryRemoteShieldBooster(moduleType)
            || eveData.isBombLauncher(moduleType)
            || eveData.isInterdictionSphereLauncher(moduleType)
            || eveData.isEnergyWeapon(moduleType)
            || eveData.isHybridWeapon(moduleType)
            || eveData.isProjectileWeapon(moduleType)
            || eveData.isVortonProjector(moduleType)
            || eveData.isEntropicDisintegrator(moduleType)
            || eveData.isBreacherPodLauncher(moduleType)
            || eveData.isScanProbeLauncher(moduleType)
            || eveData.isSurveyProbeLauncher(moduleType)
            || eveData.isMissileLauncher(moduleType)
            || eveData.isDefenderMissileLauncher(moduleType)
            || eveData.isTrackingComputer(moduleType)
            || eveData.isMissileGuidanceComputer(moduleType)
            || eveData.isOmnidirectionalTrackingLink(moduleType)
            || eveData.isRemoteTrackingComputer(moduleType)
            || eveData.isRemoteSensorDampener(moduleType)
            || eveData.isWeaponDisruptor(moduleType)
            || eveData.isCommandBurst(moduleType)
}

/**
 * Finds the maximum of an [Iterable] after a _consistent_ sort of its elements.
 *
 * For elements that compare equal according to [selector], each element
 * is given a relative order according to
 * 1. whether their name contains [preferNameContains] and
 * 2. alphabetically based on their name.
 */
fun <T : EveItemType, R : Comparable<R>> Iterable<T>.consistentMaxByOrNull(
    preferNameContains: String = "",
    selector: (T) -> R?,
): T? = maxWithOrNull(
    compareBy<T>(
        selector,
        { e -> e.name.contains(preferNameContains) },
        { e -> e.name }
    )
)

/**
 * Keeps the charges with the highest capacitorBonus and takes the smallest by volume among them.
 * For example, bonuses 800/800/400 with volumes 24/12/6 pick the 800 charge of volume 12. maxOf
 * needs a non-empty list, and !! needs every charge to have a capacitorBonus.
 */
private fun Collection<ChargeType>.forCapacitorBooster(): ChargeType? {
    val maxBonus = maxOf { it.capacitorBonus!! }
    return filter { it.capacitorBonus == maxBonus }
        .minByOrNull { it.volume }
}

/**
 * single() requires exactly one compatible charge and throws if there are none or several.
 */
private fun Collection<ChargeType>.forAncillaryArmorRepairer() = single()

/**
 * Picks the smallest charge by volume.
 */
private fun Collection<ChargeType>.forAncillaryShieldBooster() =
    minByOrNull { it.volume }

/**
 * Keeps the receiver under a name so the nested lambda can refer to the charge list directly.
 */
private fun Collection<ChargeType>.forBombLauncher(shipType: ShipType, bombLauncher: ModuleType): ChargeType? {
    val bombTypes = this
    // runBlocking holds the calling thread until the suspending temporary-fit call returns. The
    // damage values are read inside that call, on a temporary fit of the same ship type. Charges
    // without totalDamage count as 0.
    return runBlocking {
        IxlavikContext.fits.withTemporaryFit(shipType) {
            bombTypes.consistentMaxByOrNull { bombType -> bombType.totalDamage ?: 0.0 }
        }
    }
}

/**
 * Picks the highest warp scramble range, and a missing attribute counts as 0.
 */
private fun Collection<ChargeType>.forInterdictionSphereLauncher(eveData: EveData) =
    maxByOrNull { it.attributeValueOrNull(eveData.attributes.warpScrambleRange) ?: 0.0 }

/**
 * The first filter leaves an empty list when there is no Tech 2 charge, so maxByOrNull gives null.
 * The elvis then falls back to every charge that is not elite pirate faction, ranked by damage,
 * with the given name text preferred on ties.
 */
private fun Collection<ChargeType>.maxDamageT2OrNonElitePirate(
    eveData: EveData,
    preferNonElitePirateNameContains: String
): ChargeType? =
    filter(eveData::isTech2Item).maxByOrNull { it.totalDamage ?: 0.0 }
        ?: filterNot(eveData::isElitePirateFactionItem)
            .consistentMaxByOrNull(preferNonElitePirateNameContains) { it.totalDamage ?: 0.0 }

/**
 * Capital crystals use the T2-or-pirate rule. Smaller ones take the advanced pulse crystal with
 * the largest range multiplier, and if that group is empty they take the most damaging navy
 * crystal, favouring "Imperial Navy" names on ties.
 */
private fun Collection<ChargeType>.forEnergyTurret(eveData: EveData, moduleType: ModuleType): ChargeType? = when {
    moduleType.chargeSize == ItemSize.CAPITAL ->
        maxDamageT2OrNonElitePirate(eveData, preferNonElitePirateNameContains = "Sanshas")
    else ->
        filter { it.group == eveData.groups.advancedPulseLaserCrystal }
            .maxByOrNull { it.attributeValueOrNull(eveData.attributes.weaponRangeMultiplier) ?: 0.0 }
            ?: filter(eveData::isEmpireNavyFactionItem)
                .consistentMaxByOrNull(preferNameContains = "Imperial Navy") { it.totalDamage ?: 0.0 }
}

private fun Collection<ChargeType>.forHybridTurret(
    eveData: EveData,
    shipType: ShipType,
    moduleType: ModuleType
): ChargeType? = when {
    // Capital hybrid charges use the shared T2-or-pirate rule, preferring "Shadow" names.
    moduleType.chargeSize == ItemSize.CAPITAL ->
        maxDamageT2OrNonElitePirate(eveData, preferNonElitePirateNameContains = "Shadow")
    else -> {
        // Caldari ships favour "Caldari Navy" names and every other race favours "Federation
        // Navy". This only decides between navy charges of equal damage.
        val preferNonElitePirateNameContains =
            if (shipType.race == eveData.races.caldari) "Caldari Navy"
            else "Federation Navy"
        filter(eveData::isEmpireNavyFactionItem)
            .consistentMaxByOrNull(preferNameContains = preferNonElitePirateNameContains) { it.totalDamage ?: 0.0 }
    }
}

/**
 * Capital projectile charges drop navy items before the shared rule is applied. Other sizes take
 * the most damaging advanced autocannon ammo, and if there is none they take navy ammo, preferring
 * "Republic Fleet Phased Plasma" on ties.
 */
private fun Collection<ChargeType>.forProjectileTurret(eveData: EveData, moduleType: ModuleType): ChargeType? = when {
    moduleType.chargeSize == ItemSize.CAPITAL ->
    filterNot(eveData::isEmpireNavyFactionItem)
        .maxDamageT2OrNonElitePirate(eveData, preferNonElitePirateNameContains = "Arch Angel EMP")
    else -> filter { it.group == eveData.groups.advancedAutocannonAmmo }
        .maxByOrNull { it.totalDamage ?: 0.0 }
        ?: filter(eveData::isEmpireNavyFactionItem).consistentMaxByOrNull(
            preferNameContains = "Republic Fleet Phased Plasma"
        ) { it.totalDamage ?: 0.0 }
}

/**
 * Longest range multiplier wins, and ties are broken by name.
 */
private fun Collection<ChargeType>.forVortonProjector(eveData: EveData) =
    consistentMaxByOrNull { it.attributeValueOrNull(eveData.attributes.weaponRangeMultiplier) ?: 0.0 }

/**
 * Highest total damage wins, and ties are broken by name.
 */
private fun Collection<ChargeType>.forEntropicDisintegrator() =
    consistentMaxByOrNull { it.totalDamage ?: 0.0 }

/**
 * Lowest itemId wins, which gives a fixed choice without comparing any attributes.
 */
private fun Collection<ChargeType>.forBreacherPodLauncher() =
    minByOrNull { it.itemId }

/**
 * Drops probes whose probeCanScanShips is true, treating missing as false. Then it keeps meta
 * group ids up to faction and picks the highest, with a missing id counting as 0.
 */
private fun Collection<ChargeType>.forScanProbeLauncher(eveData: EveData): ChargeType? =
    filterNot { it.attributeValueOrNull(eveData.attributes.probeCanScanShips) ?: false }
        // At most faction meta group
        .filter { (it.metaGroupId ?: 0) <= eveData.metaGroups.faction.id }
        .maxByOrNull { it.metaGroupId ?: 0 }

/**
 * Picks the largest charge by volume.
 */
private fun Collection<ChargeType>.forSurveyProbeLauncher() =
    maxByOrNull { it.volume }

private fun Collection<ChargeType>.forMissileLauncher(
    eveData: EveData,
    fit: Fit,
    missileLauncher: ModuleType
): ChargeType? {
    // Empire navy missiles are used when there are any. Otherwise low-tier pirate missiles are
    // used. If neither exists the list is empty and the result is null.
    val factionMissiles = filter { eveData.isEmpireNavyFactionItem(it) }
        .ifEmpty { filter { eveData.isLowTierPirateFactionItem(it) } }
    // with(eveData) supplies the EveData context parameter that preferredMissile requires.
    return with(eveData) {
        preferredMissile(fit, missileLauncher, factionMissiles)
    }
}

/**
 * Picks the preferred missile among [missiles] for the given launcher, evaluated on a temporary fit of the
 * same ship.
 */
context(_: EveData)
/**
 * Only the ship type of fit is used. Missile damage is compared on a temporary fit of that type,
 * and runBlocking waits for it to finish. Ties on damage fall to name order, and an empty list
 * gives null.
 */
fun preferredMissile(fit: Fit, missileLauncher: ModuleType, missiles: Collection<ChargeType>): ChargeType? =
    runBlocking {
        IxlavikContext.fits.withTemporaryFit(fit.ship.type) {
            missiles.consistentMaxByOrNull { missileType -> missileType.totalDamage ?: 0.0 }
        }
    }

/**
 * Lowest itemId wins, giving a fixed choice.
 */
private fun Collection<ChargeType>.forDefenderMissileLauncher(launcher: ModuleType) =
    minByOrNull { it.itemId }

/**
 * Highest maxRangeBonusBonus wins, and a missing value counts as 0.
 */
private fun Collection<ChargeType>.forTrackingComputer() =
    maxByOrNull { it.maxRangeBonusBonus ?: 0.0 }

/**
 * Highest missileVelocityBonusBonus wins, and a missing value counts as 0.
 */
private fun Collection<ChargeType>.forGuidanceComputer() =
    maxByOrNull { it.missileVelocityBonusBonus ?: 0.0 }

/**
 * Ranked the same way as tracking computer scripts.
 */
private fun Collection<ChargeType>.forOmnidirectionalTrackingLink() =
    maxByOrNull { it.maxRangeBonusBonus ?: 0.0 }

/**
 * Ranked the same way as tracking computer scripts.
 */
private fun Collection<ChargeType>.forRemoteTrackingComputer() =
    maxByOrNull { it.maxRangeBonusBonus ?: 0.0 }

/**
 * Highest maxTargetRangeBonusBonus wins, and a missing value counts as 0.
 */
private fun Collection<ChargeType>.forRemoteSensorDampener() =
    maxByOrNull { it.maxTargetRangeBonusBonus ?: 0.0 }

/**
 * A charge is ranked by its range bonus, or by its missile velocity bonus when it has no range
 * bonus. Charges with neither rank as 0.
 */
private fun Collection<ChargeType>.forWeaponDisruptor() =
    maxByOrNull { it.maxRangeBonusBonus ?: it.missileVelocityBonusBonus ?: 0.0 }

val EveData.commandBurstChargeComparator: Comparator<ChargeType>
    get() {
        // The list and its index map are rebuilt each time this property is read.
        val itemTypeIds = itemTypeIds
        // The order in which command burst charges are preferred; unlisted charges come last
        val chargeOrder = listOf<Int>(
            itemTypeIds.shieldHarmonizingCharge,
            itemTypeIds.shieldExtensionCharge,
            itemTypeIds.activeShieldingCharge,
            itemTypeIds.armorEnergizingCharge,
            itemTypeIds.armorReinforcementCharge,
            itemTypeIds.rapidRepairCharge,
            itemTypeIds.electronicHardeningCharge,
            itemTypeIds.electronicSuperiorityCharge,
            itemTypeIds.sensorOptimizationCharge,
            itemTypeIds.rapidDeploymentCharge,
            itemTypeIds.interdictionManeuversCharge,
            itemTypeIds.evasiveManeuversCharge,
        ).associateWithIndex()
        // Listed charges sort by their position in the list. Any other charge gets Int.MAX_VALUE,
        // so it ties with the other unlisted charges and keeps its place in the stable sort.
        return compareBy { chargeOrder[it.itemId] ?: Int.MAX_VALUE }
    }

/**
 * Gathers the charge types already loaded anywhere on the fit, so each new command burst gets a
 * charge the fit does not yet use. Example: with Shield Harmonizing already loaded, a burst
 * accepting the three shield charges gets Shield Extension. If every compatible charge is already
 * loaded, the result is null.
 */
private fun Collection<ChargeType>.forCommandBurst(eveData: EveData, fit: Fit): ChargeType? {
    val alreadyLoaded = fit.modules.all
        .mapNotNullTo(mutableSetOf<ChargeType>()) {
            it.loadedCharge?.type
        }

    return this
        .filterNot { it in alreadyLoaded }
        .sortedWith(eveData.commandBurstChargeComparator)
        .firstOrNull()
}
