// Stand-in for the game-data library (eve.data.typeid): predicates that tell which family an item
// type belongs to, from its group id, meta group, race and (for single types) its name.
package eve.data.typeid

import eve.data.EveData
import eve.data.EveItemType
import eve.data.SensorType
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SubsystemType


/** Group ids of the data. */
object GroupIds {
    const val SHIELD_BOOSTER = 40
    const val REMOTE_SHIELD_BOOSTER = 41
    const val PROPULSION_MODULE = 46
    const val WARP_SCRAMBLER = 52
    const val ENERGY_WEAPON = 53
    const val PROJECTILE_WEAPON = 55
    const val DAMAGE_CONTROL = 60
    const val ARMOR_REPAIR_UNIT = 62
    const val STASIS_WEB = 65
    const val ENERGY_NEUTRALIZER = 71
    const val SMART_BOMB = 72
    const val HYBRID_WEAPON = 74
    const val CAPACITOR_BOOSTER = 76
    const val CAPACITOR_BOOSTER_CHARGE = 87
    const val COMBAT_DRONE = 100
    const val MINING_DRONE = 101
    const val ECM = 201
    const val REMOTE_SENSOR_DAMPER = 208
    const val REMOTE_TRACKING_COMPUTER = 209
    const val TRACKING_COMPUTER = 213
    const val REMOTE_SENSOR_BOOSTER = 290
    const val WEAPON_DISRUPTOR = 291
    const val REMOTE_ARMOR_REPAIRER = 325
    const val TARGET_PAINTER = 379
    const val SCAN_PROBE_LAUNCHER = 481
    const val MISSILE_LAUNCHER_CRUISE = 506
    const val MISSILE_LAUNCHER_ROCKET = 507
    const val MISSILE_LAUNCHER_TORPEDO = 508
    const val MISSILE_LAUNCHER_LIGHT = 509
    const val MISSILE_LAUNCHER_HEAVY = 510
    const val MISSILE_LAUNCHER_RAPID_LIGHT = 511
    const val MISSILE_LAUNCHER_DEFENDER = 512
    const val MISSILE_LAUNCHER_XL_TORPEDO = 524
    const val DATA_MINER = 538
    const val ENERGY_NEUTRALIZER_DRONE = 544
    const val INTERDICTION_SPHERE_LAUNCHER = 589
    const val ELECTRONIC_WARFARE_DRONE = 639
    const val LOGISTIC_DRONE = 640
    const val STASIS_WEBIFYING_DRONE = 641
    const val MISSILE_LAUNCHER_HEAVY_ASSAULT = 771
    const val MISSILE_LAUNCHER_BOMB = 862
    const val WARP_DISRUPTION_FIELD_GENERATOR = 899
    const val SALVAGER = 1122
    const val ANCILLARY_SHIELD_BOOSTER = 1156
    const val ANCILLARY_ARMOR_REPAIRER = 1199
    const val SURVEY_PROBE_LAUNCHER = 1226
    const val MISSILE_LAUNCHER_RAPID_HEAVY = 1245
    const val OMNIDIRECTIONAL_TRACKING_LINK = 1292
    const val MISSILE_GUIDANCE_COMPUTER = 1396
    const val STASIS_GRAPPLER = 1672
    const val MISSILE_LAUNCHER_RAPID_TORPEDO = 1673
    const val MISSILE_LAUNCHER_XL_CRUISE = 1674
    const val ANCILLARY_REMOTE_SHIELD_BOOSTER = 1697
    const val ANCILLARY_REMOTE_ARMOR_REPAIRER = 1698
    const val COMMAND_BURST = 1770
    const val ENTROPIC_DISINTEGRATOR = 1986
    const val MUTADAPTIVE_REMOTE_ARMOR_REPAIRER = 2008
    const val VORTON_PROJECTOR = 4060
    const val BREACHER_POD_LAUNCHER = 4807

    val MISSILE_LAUNCHERS = setOf(
        MISSILE_LAUNCHER_CRUISE, MISSILE_LAUNCHER_ROCKET, MISSILE_LAUNCHER_TORPEDO, MISSILE_LAUNCHER_LIGHT,
        MISSILE_LAUNCHER_HEAVY, MISSILE_LAUNCHER_RAPID_LIGHT, MISSILE_LAUNCHER_XL_TORPEDO,
        MISSILE_LAUNCHER_HEAVY_ASSAULT, MISSILE_LAUNCHER_RAPID_HEAVY, MISSILE_LAUNCHER_RAPID_TORPEDO,
        MISSILE_LAUNCHER_XL_CRUISE,
    )
}


private fun EveItemType.inGroup(groupId: Int) = group.id == groupId


// Modules

fun EveData.isCapacitorBooster(type: ModuleType) = type.inGroup(GroupIds.CAPACITOR_BOOSTER)
fun EveData.isAncillaryArmorRepairer(type: ModuleType) = type.inGroup(GroupIds.ANCILLARY_ARMOR_REPAIRER)
fun EveData.isAncillaryRemoteArmorRepairer(type: ModuleType) = type.inGroup(GroupIds.ANCILLARY_REMOTE_ARMOR_REPAIRER)
fun EveData.isAncillaryShieldBooster(type: ModuleType) = type.inGroup(GroupIds.ANCILLARY_SHIELD_BOOSTER)
fun EveData.isAncillaryRemoteShieldBooster(type: ModuleType) = type.inGroup(GroupIds.ANCILLARY_REMOTE_SHIELD_BOOSTER)
fun EveData.isEnergyWeapon(type: ModuleType) = type.inGroup(GroupIds.ENERGY_WEAPON)
fun EveData.isHybridWeapon(type: ModuleType) = type.inGroup(GroupIds.HYBRID_WEAPON)
fun EveData.isProjectileWeapon(type: ModuleType) = type.inGroup(GroupIds.PROJECTILE_WEAPON)
/** Launchers of regular missiles; not defender, bomb or breacher pod launchers. */
fun EveData.isMissileLauncher(type: ModuleType) = type.group.id in GroupIds.MISSILE_LAUNCHERS
fun EveData.isDefenderMissileLauncher(type: ModuleType) = type.inGroup(GroupIds.MISSILE_LAUNCHER_DEFENDER)
fun EveData.isBombLauncher(type: ModuleType) = type.inGroup(GroupIds.MISSILE_LAUNCHER_BOMB)
fun EveData.isBreacherPodLauncher(type: ModuleType) = type.inGroup(GroupIds.BREACHER_POD_LAUNCHER)
fun EveData.isVortonProjector(type: ModuleType) = type.inGroup(GroupIds.VORTON_PROJECTOR)
fun EveData.isEntropicDisintegrator(type: ModuleType) = type.inGroup(GroupIds.ENTROPIC_DISINTEGRATOR)
fun EveData.isInterdictionSphereLauncher(type: ModuleType) = type.inGroup(GroupIds.INTERDICTION_SPHERE_LAUNCHER)
fun EveData.isScanProbeLauncher(type: ModuleType) = type.inGroup(GroupIds.SCAN_PROBE_LAUNCHER)
fun EveData.isSurveyProbeLauncher(type: ModuleType) = type.inGroup(GroupIds.SURVEY_PROBE_LAUNCHER)
fun EveData.isTrackingComputer(type: ModuleType) = type.inGroup(GroupIds.TRACKING_COMPUTER)
fun EveData.isMissileGuidanceComputer(type: ModuleType) = type.inGroup(GroupIds.MISSILE_GUIDANCE_COMPUTER)
fun EveData.isOmnidirectionalTrackingLink(type: ModuleType) = type.inGroup(GroupIds.OMNIDIRECTIONAL_TRACKING_LINK)
fun EveData.isRemoteTrackingComputer(type: ModuleType) = type.inGroup(GroupIds.REMOTE_TRACKING_COMPUTER)
fun EveData.isRemoteSensorDampener(type: ModuleType) = type.inGroup(GroupIds.REMOTE_SENSOR_DAMPER)
fun EveData.isWeaponDisruptor(type: ModuleType) = type.inGroup(GroupIds.WEAPON_DISRUPTOR)
fun EveData.isCommandBurst(type: ModuleType) = type.inGroup(GroupIds.COMMAND_BURST)
fun EveData.isShieldCommandBurst(type: ModuleType) = isCommandBurst(type) && type.name.startsWith("Shield Command Burst")
fun EveData.isArmorCommandBurst(type: ModuleType) = isCommandBurst(type) && type.name.startsWith("Armor Command Burst")
fun EveData.isSkirmishCommandBurst(type: ModuleType) = isCommandBurst(type) && type.name.startsWith("Skirmish Command Burst")
fun EveData.isInformationCommandBurst(type: ModuleType) = isCommandBurst(type) && type.name.startsWith("Information Command Burst")
fun EveData.isSmartbomb(type: ModuleType) = type.inGroup(GroupIds.SMART_BOMB)
fun EveData.isSalvager(type: ModuleType) = type.inGroup(GroupIds.SALVAGER)
/** Data and relic analyzers. */
fun EveData.isDataMiner(type: ModuleType) = type.inGroup(GroupIds.DATA_MINER)
fun EveData.isMutadaptiveRemoteArmorRepairer(type: ModuleType) = type.inGroup(GroupIds.MUTADAPTIVE_REMOTE_ARMOR_REPAIRER)
fun EveData.isWarpScrambler(type: ModuleType) = type.inGroup(GroupIds.WARP_SCRAMBLER) && type.name.contains("Scrambler")
fun EveData.isWarpDisruptor(type: ModuleType) = type.inGroup(GroupIds.WARP_SCRAMBLER) && type.name.contains("Disruptor")
fun EveData.isWarpDisruptionFieldGenerator(type: ModuleType) = type.inGroup(GroupIds.WARP_DISRUPTION_FIELD_GENERATOR)
fun EveData.isStasisWebifier(type: ModuleType) = type.inGroup(GroupIds.STASIS_WEB)
fun EveData.isStasisGrappler(type: ModuleType) = type.inGroup(GroupIds.STASIS_GRAPPLER)
fun EveData.isTargetPainter(type: ModuleType) = type.inGroup(GroupIds.TARGET_PAINTER)
fun EveData.isTrackingDisruptor(type: ModuleType) = isWeaponDisruptor(type) && type.name.contains("Tracking Disruptor")
fun EveData.isGuidanceDisruptor(type: ModuleType) = isWeaponDisruptor(type) && type.name.contains("Guidance Disruptor")
fun EveData.isRemoteSensorBooster(type: ModuleType) = type.inGroup(GroupIds.REMOTE_SENSOR_BOOSTER)
fun EveData.isEcm(type: ModuleType) = type.inGroup(GroupIds.ECM)

private val sensorStrengthAttributeNames = mapOf(
    SensorType.RADAR to "scanRadarStrengthBonus",
    SensorType.LADAR to "scanLadarStrengthBonus",
    SensorType.GRAVIMETRIC to "scanGravimetricStrengthBonus",
    SensorType.MAGNETOMETRIC to "scanMagnetometricStrengthBonus",
)

/** The only sensor type an ECM module jams; `null` for multispectral modules (and non-ECM). */
fun EveData.ecmSensorType(type: ModuleType): SensorType? {
    if (!isEcm(type))
        return null
    val jammed = sensorStrengthAttributeNames.filter { (_, name) ->
        (attributes[name]?.let { type.attributeValues.getDoubleValueOrNull(it) } ?: 0.0) > 0.0
    }.keys
    return jammed.singleOrNull()
}


// Item tiers

private val empireNavyRaces = setOf(1, 2, 4, 8)  // Caldari, Minmatar, Amarr, Gallente
private val elitePirateNamePrefixes = listOf("True Sansha", "Domination", "Guardian", "Dread Guristas", "Dark Blood")

private fun EveData.isFactionItem(type: EveItemType) = type.metaGroupId == metaGroups.faction.id

fun EveData.isTech1Item(type: EveItemType) = (type.metaGroupId ?: metaGroups.tech1.id) == metaGroups.tech1.id
fun EveData.isTech2Item(type: EveItemType) = type.metaGroupId == metaGroups.tech2.id
/** Faction items of the four empires' navies ("Caldari Navy", "Republic Fleet"...). */
fun EveData.isEmpireNavyFactionItem(type: EveItemType) = isFactionItem(type) && (type.race?.id in empireNavyRaces)
/** Faction items of the pirates' elite tier ("Dread Guristas", "True Sansha"...). */
fun EveData.isElitePirateFactionItem(type: EveItemType) =
    isFactionItem(type) && (type.race == races.pirate) && elitePirateNamePrefixes.any { type.name.startsWith(it) }
/** Faction items of the pirates' lower tier ("Guristas", "Sanshas", "Shadow"...). */
fun EveData.isLowTierPirateFactionItem(type: EveItemType) =
    isFactionItem(type) && (type.race == races.pirate) && elitePirateNamePrefixes.none { type.name.startsWith(it) }

@JvmName("isTech1ItemOf")
fun isTech1Item(eveData: EveData, type: EveItemType) = eveData.isTech1Item(type)
@JvmName("isTech2ItemOf")
fun isTech2Item(eveData: EveData, type: EveItemType) = eveData.isTech2Item(type)
@JvmName("isEmpireNavyFactionItemOf")
fun isEmpireNavyFactionItem(eveData: EveData, type: EveItemType) = eveData.isEmpireNavyFactionItem(type)
@JvmName("isElitePirateFactionItemOf")
fun isElitePirateFactionItem(eveData: EveData, type: EveItemType) = eveData.isElitePirateFactionItem(type)


// Subsystems

private fun SubsystemType.named(part: String) = name.contains(part)

fun EveData.isAugmentedAntimatterReactor(type: SubsystemType) = type.named("Augmented Antimatter Reactor")
fun EveData.isAugmentedGravitonReactor(type: SubsystemType) = type.named("Augmented Graviton Reactor")
fun EveData.isAugmentedFusionReactor(type: SubsystemType) = type.named("Augmented Fusion Reactor")
fun EveData.isDissolutionSequencer(type: SubsystemType) = type.named("Dissolution Sequencer")
fun EveData.isElectronicEfficiencyGate(type: SubsystemType) = type.named("Electronic Efficiency Gate")
fun EveData.isAugmentedPlating(type: SubsystemType) = type.named("Augmented Plating")
fun EveData.isSupplementalScreening(type: SubsystemType) = type.named("Supplemental Screening")
fun EveData.isEnergyParasiticComplex(type: SubsystemType) = type.named("Energy Parasitic Complex")
fun EveData.isCovertReconfiguration(type: SubsystemType) = type.named("Covert Reconfiguration")
fun EveData.isNanobotInjector(type: SubsystemType) = type.named("Nanobot Injector")
fun EveData.isAmplificationNode(type: SubsystemType) = type.named("Amplification Node")
fun EveData.isAssaultOptimization(type: SubsystemType) = type.named("Assault Optimization")
fun EveData.isAcceleratedEjectionBay(type: SubsystemType) = type.named("Accelerated Ejection Bay")
fun EveData.isLiquidCrystalMagnifiers(type: SubsystemType) = type.named("Liquid Crystal Magnifiers")
fun EveData.isMagneticInfusionBasin(type: SubsystemType) = type.named("Magnetic Infusion Basin")
fun EveData.isHybridEncodingPlatform(type: SubsystemType) = type.named("Hybrid Encoding Platform")
fun EveData.isDroneSynthesisProjector(type: SubsystemType) = type.named("Drone Synthesis Projector")
fun EveData.isObfuscationManifold(type: SubsystemType) = type.named("Obfuscation Manifold")
fun EveData.isFrictionExtensionProcessor(type: SubsystemType) = type.named("Friction Extension Processor")
fun EveData.isSupportProcessor(type: SubsystemType) = type.named("Support Processor")
fun EveData.isInterdictionNullifier(type: SubsystemType) = type.named("Interdiction Nullifier")
fun EveData.isWakeLimiter(type: SubsystemType) = type.named("Wake Limiter")
fun EveData.isFuelCatalyst(type: SubsystemType) = type.named("Fuel Catalyst")
fun EveData.isLocalizedInjectors(type: SubsystemType) = type.named("Localized Injectors")
fun EveData.isIntercalatedNanofibers(type: SubsystemType) = type.named("Intercalated Nanofibers")
fun EveData.isChassisOptimization(type: SubsystemType) = type.named("Chassis Optimization")
fun EveData.isHyperspatialOptimization(type: SubsystemType) = type.named("Hyperspatial Optimization")

val SubsystemType.isAugmentedNuclearReactor: Boolean get() = named("Augmented Nuclear Reactor")
val SubsystemType.isAugmentedDurability: Boolean get() = named("Augmented Durability")
val SubsystemType.isAdaptiveDefenseNode: Boolean get() = named("Adaptive Defense Node")
val SubsystemType.isLauncherEfficiencyConfiguration: Boolean get() = named("Launcher Efficiency Configuration")
val SubsystemType.isProjectileScopingArray: Boolean get() = named("Projectile Scoping Array")
val SubsystemType.isImmobilityDrivers: Boolean get() = named("Immobility Drivers")


// Hulls with tactical modes

fun EveData.isJackdaw(type: ShipType) = type.name == "Jackdaw"
fun EveData.isSvipul(type: ShipType) = type.name == "Svipul"
fun EveData.isConfessor(type: ShipType) = type.name == "Confessor"
fun EveData.isHecate(type: ShipType) = type.name == "Hecate"
fun EveData.isSkua(type: ShipType) = type.name == "Skua"
fun EveData.isAnhinga(type: ShipType) = type.name == "Anhinga"


// Boosters

private fun BoosterType.named(part: String) = name.contains(part)

fun BoosterType.isBluePill(eveData: EveData) = named("Blue Pill")
fun BoosterType.isExile(eveData: EveData) = named("Exile")
fun BoosterType.isMindflood(eveData: EveData) = named("Mindflood")
fun BoosterType.isXInstinct(eveData: EveData) = named("X-Instinct")
fun BoosterType.isDrop(eveData: EveData) = named("Drop Booster")
fun BoosterType.isFrentix(eveData: EveData) = named("Frentix")
fun BoosterType.isSoothSayer(eveData: EveData) = named("Sooth Sayer")
fun BoosterType.isCrash(eveData: EveData) = named("Crash Booster")
fun BoosterType.isAgencyHardshell(eveData: EveData) = named("Agency 'Hardshell'")
fun BoosterType.isAgencyOverclocker(eveData: EveData) = named("Agency 'Overclocker'")
fun BoosterType.isAgencyPyrolancea(eveData: EveData) = named("Agency 'Pyrolancea'")
fun BoosterType.isQuafeZeroClassic(eveData: EveData) = named("Quafe Zero Classic")
fun BoosterType.isQuafeZeroGreenApple(eveData: EveData) = named("Quafe Zero Green Apple")
fun BoosterType.isAntipharmakonToxot(eveData: EveData) = named("Antipharmakon Toxot")
fun BoosterType.isVeilguard(eveData: EveData) = named("Veilguard")
fun BoosterType.isAIR(eveData: EveData) = name.startsWith("AIR ")
fun BoosterType.isWightstorm(eveData: EveData) = name.startsWith("Wightstorm")
fun BoosterType.isWightstormCetana(eveData: EveData) = named("Wightstorm Cetana")
fun BoosterType.isWightstormManasikara(eveData: EveData) = named("Wightstorm Manasikara")
fun BoosterType.isWightstormNirvana(eveData: EveData) = named("Wightstorm Nirvana")
fun BoosterType.isWightstormRapture(eveData: EveData) = named("Wightstorm Rapture")
fun BoosterType.isWightstormSunyata(eveData: EveData) = named("Wightstorm Sunyata")
fun BoosterType.isWightstormVitarka(eveData: EveData) = named("Wightstorm Vitarka")


// Drones; electronic-warfare drones are told apart by the code in their name ("Hornet EC-300").

private fun DroneType.ewarCode() = name.substringBefore('-').substringAfterLast(' ')

fun isCombatDrone(eveData: EveData, type: DroneType) = type.inGroup(GroupIds.COMBAT_DRONE)
fun isStasisWebifyingDrone(eveData: EveData, type: DroneType) = type.inGroup(GroupIds.STASIS_WEBIFYING_DRONE)
fun isEnergyNeutralizerDrone(eveData: EveData, type: DroneType) = type.inGroup(GroupIds.ENERGY_NEUTRALIZER_DRONE)
fun isTrackingDisruptingDrone(eveData: EveData, type: DroneType) = type.inGroup(GroupIds.ELECTRONIC_WARFARE_DRONE) && (type.ewarCode() == "TD")
fun isTargetPaintingDrone(eveData: EveData, type: DroneType) = type.inGroup(GroupIds.ELECTRONIC_WARFARE_DRONE) && (type.ewarCode() == "TP")
fun isSensorDampeningDrone(eveData: EveData, type: DroneType) = type.inGroup(GroupIds.ELECTRONIC_WARFARE_DRONE) && (type.ewarCode() == "SD")
fun isEcmDrone(eveData: EveData, type: DroneType) = type.inGroup(GroupIds.ELECTRONIC_WARFARE_DRONE) && (type.ewarCode() == "EC")
fun isShieldMaintenanceBot(eveData: EveData, type: DroneType) = type.inGroup(GroupIds.LOGISTIC_DRONE) && type.name.contains("Shield Maintenance Bot")
fun isArmorMaintenanceBot(eveData: EveData, type: DroneType) = type.inGroup(GroupIds.LOGISTIC_DRONE) && type.name.contains("Armor Maintenance Bot")
fun isHullMaintenanceBot(eveData: EveData, type: DroneType) = type.inGroup(GroupIds.LOGISTIC_DRONE) && type.name.contains("Hull Maintenance Bot")


// Charges

fun isCapBooster(eveData: EveData, type: ChargeType) = type.inGroup(GroupIds.CAPACITOR_BOOSTER_CHARGE)
