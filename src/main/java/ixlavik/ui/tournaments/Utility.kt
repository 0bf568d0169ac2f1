/*
 * Defines the utility categories a fitted module can fall into, each pairing a display name with a
 * predicate taking EveData and a ModuleType. Most entries pass a single EveData check by
 * reference; others are lambdas that merge two module kinds into one category or split ECM modules
 * by the sensor type EveData reports.
 */
package ixlavik.ui.tournaments

import eve.data.EveData
import eve.data.SensorType
import eve.data.typeid.*
import eve.data.types.ModuleType

enum class Utility(
    val displayName: String,
    val matcher: (EveData, ModuleType) -> Boolean,
) {
    ARMOR_COMMAND_BURST("Armor Burst", EveData::isArmorCommandBurst),
    SHIELD_COMMAND_BURST("Shield Burst", EveData::isShieldCommandBurst),
    SKIRMISH_COMMAND_BURST("Skirmish Burst", EveData::isSkirmishCommandBurst),
    INFORMATION_COMMAND_BURST("Information Burst", EveData::isInformationCommandBurst),

    /**
     * Warp scrambler OR WDFG counts as one utility.
     */
    WARP_SCRAMBLER("Scrambler or WDFG", { data, module ->
        data.isWarpScrambler(module) || data.isWarpDisruptionFieldGenerator(module)
    }),
    WARP_DISRUPTOR("Warp disruptor", EveData::isWarpDisruptor),
    /**
     * Webifiers and grapplers are counted together as a single utility.
     */
    WEBIFIER("Web or Grappler", { data, module ->
        data.isStasisWebifier(module) || data.isStasisGrappler(module)
    }),
    TARGET_PAINTER("Target Painter", EveData::isTargetPainter),
    REMOTE_SENSOR_DAMPENERS("Remote Sensor Dampener", EveData::isRemoteSensorDampener),
    TRACKING_DISRUPTOR("Tracking Disruptor", EveData::isTrackingDisruptor),
    GUIDANCE_DISRUPTOR("Guidance Disruptor", EveData::isGuidanceDisruptor),
    /**
     * Each sensor-specific ECM entry first requires isEcm, then compares ecmSensorType against one
     * SensorType; the label is that type's displayName followed by ECM.
     */
    ECM_RADAR("${SensorType.RADAR.displayName} ECM", { data, module ->
        data.isEcm(module) && data.ecmSensorType(module) == SensorType.RADAR
    }),
    ECM_MAGNETOMETRIC("${SensorType.MAGNETOMETRIC.displayName} ECM", { data, module ->
        data.isEcm(module) && data.ecmSensorType(module) == SensorType.MAGNETOMETRIC
    }),
    ECM_GRAVIMETRIC("${SensorType.GRAVIMETRIC.displayName} ECM", { data, module ->
        data.isEcm(module) && data.ecmSensorType(module) == SensorType.GRAVIMETRIC
    }),
    ECM_LADAR("${SensorType.LADAR.displayName} ECM", { data, module ->
        data.isEcm(module) && data.ecmSensorType(module) == SensorType.LADAR
    }),
    /**
     * A null ecmSensorType is read as multispectral, so an ECM reporting a specific sensor type
     * matches its own sensor entry and never this one.
     */
    ECM_MULTISPECTRAL("Multispectral ECM", { data, module ->
        data.isEcm(module) && data.ecmSensorType(module) == null
    }),
    REMOTE_SENSOR_BOOSTER("Remote Sensor Booster", EveData::isRemoteSensorBooster),
    REMOTE_TRACKING_COMPUTER("Remote Tracking Computer", EveData::isRemoteTrackingComputer),
}
