/*
 * Builds the compact range text and its tooltip table shown for a fitted module or drone group in
 * the fit editor. The two composable entry points wrap pure builders in remember plus
 * derivedStateOf, so results are rebuilt only when the module or drone group instance changes or
 * when snapshot state read inside the builders changes. Modules with an optimal range, and all
 * drone groups, take the standard optimal/falloff path. Other modules fall back to a range taken
 * from their loaded charge. Tooltip rows come from small item builders that share a description
 * prefix, so ewar rows and damage rows stay distinguishable.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

import eve.data.EveData
import eve.data.asDistance
import eve.data.asDistanceAu
import eve.data.asDistanceWithPrecision
import eve.data.asRange
import eve.data.asSpeed
import eve.data.asTrackingSpeed
import eve.data.fractionAsPercentage
import eve.data.millisAsTimeSec
import eve.data.typeid.isCombatDrone
import eve.data.typeid.isEcmDrone
import eve.data.typeid.isEnergyNeutralizerDrone
import eve.data.typeid.isSensorDampeningDrone
import eve.data.typeid.isStasisWebifyingDrone
import eve.data.typeid.isTargetPaintingDrone
import eve.data.typeid.isTrackingDisruptingDrone
import eve.data.types.DroneType
import eve.data.types.ModuleOrDroneType

import kotlin.math.ceil

import ixlavik.IxlavikContext
import ixlavik.fitting.MissileRange
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.ModuleOrDrone
import ixlavik.ui.widgets.TextAndTooltip
import ixlavik.ui.widgets.ValueWithDescription
import ixlavik.ui.widgets.ValueWithDescriptionTable

@Composable
fun rememberDisplayedModuleRange(module: Module): TextAndTooltip? {
    // Keyed on the module instance, so a different module gets a fresh derived state; within one
    // instance, derivedStateOf re-runs only when state it read changes.
    return remember(module) {
        derivedStateOf {
            displayedModuleRange(module)
        }
    }.value
}

@Composable
fun rememberDisplayedDroneRange(droneGroup: DroneGroup): TextAndTooltip {
    return remember(droneGroup) {
        derivedStateOf {
            standardDisplayedRange(droneGroup)
        }
    }.value
}

/**
 * Order decides the result: the module's own optimal range wins over any charge, then the first
 * non-null charge range is used (missile, warp disruption, webification, scan). The result is null
 * when there is neither an optimal range nor a usable charge range.
 */
private fun displayedModuleRange(module: Module): TextAndTooltip? {
    if (module.optimalRange != null) {
        return standardDisplayedRange(module)
    }

    val charge = module.loadedCharge

    if (charge != null) {
        if (charge.missileRange != null) {
            return missileDisplayedRange(charge)
        }

        // The return inside let is a non-local return from displayedModuleRange, so later charge
        // checks are skipped once a range is found.
        charge.warpDisruptionRange?.doubleValue?.let { range ->
            return displayedRange(range)
        }

        charge.stasisWebificationRange?.doubleValue?.let { range ->
            return displayedRange(range)
        }

        // Scan range is formatted in AU, unlike the other ranges, which use metre-based distances.
        charge.baseScanRange?.doubleValue?.let { range ->
            return TextAndTooltip(
                text = range.asDistanceAu(),
                tooltipContent = {
                    ValueWithDescriptionTable(
                        ValueWithDescription(range.asDistanceAu(), "base range")
                    )
                },
            )
        }
    }

    return null
}

/**
 * Outside the MWD case, getOptimalRange(Regular) must be non-null or the !! throws, so callers
 * must only pass items that have a regular optimal range.
 */
private fun standardDisplayedRange(moduleOrDrone: ModuleOrDrone<*>): TextAndTooltip {
    // Drones with a microwarpdrive show their MWD speed instead of a range
    if (moduleOrDrone is DroneGroup && moduleOrDrone.mwdSpeed != null) {
        // The property is read a second time, and the compiler cannot smart-cast it, so the
        // non-null assertion is needed even after the check above.
        val mwdSpeed = moduleOrDrone.mwdSpeed!!.doubleValue
        return TextAndTooltip(
            text = mwdSpeed.asSpeed(),
            tooltipContent = {
                ValueWithDescriptionTable(
                    standardTooltipItems(moduleOrDrone)
                )
            },
        )
    }

    val effectType = ModuleOrDroneType.EffectType.Regular
    // Falloff may be null; asRange receives it as is and combines it with optimal into one text.
    val optimal = moduleOrDrone.getOptimalRange(effectType)!!.doubleValue
    val falloff = moduleOrDrone.getFalloffRange(effectType)?.doubleValue

    return TextAndTooltip(
        text = asRange(optimal, falloff),
        tooltipContent = {
            ValueWithDescriptionTable(standardTooltipItems(moduleOrDrone))
        },
    )
}

/**
 * Rows come in this order: per-effect optimal, falloff and tracking rows first, then signature
 * radius and effect radius rows, which only modules can supply. The 2 passed to buildList is only
 * an initial capacity, and the list grows past it.
 */
private fun standardTooltipItems(
    moduleOrDrone: ModuleOrDrone<*>,
): List<ValueWithDescription> {
    val signatureRadius = (moduleOrDrone as? Module)?.signatureRadius?.doubleValue
    val aoeRange = (moduleOrDrone as? Module)?.aoeRange?.doubleValue
    val eveData = IxlavikContext.eveData

    return buildList(2) {
        if (moduleOrDrone is DroneGroup) {
            val type = moduleOrDrone.type
            // getEwarName returns the first matching drone kind, so a drone matching several
            // checks is named after the earliest one.
            val ewarName = getEwarName(eveData, type)

            // Combat drones with an ewar effect list both the ewar and the damage attributes
            if (ewarName != null && isCombatDrone(eveData, type)) {
                addAll(standardMetaAttributeItems(
                    moduleOrDrone,
                    ModuleOrDroneType.EffectType.Regular,
                    descPrefix = "$ewarName ",
                ))
                addAll(standardMetaAttributeItems(
                    moduleOrDrone,
                    ModuleOrDroneType.EffectType.Damage,
                    descPrefix = "damage ",
                ))
            } else {
                addAll(standardMetaAttributeItems(
                    moduleOrDrone,
                    ModuleOrDroneType.EffectType.Regular,
                ))
            }
        } else {
            addAll(standardMetaAttributeItems(
                moduleOrDrone,
                ModuleOrDroneType.EffectType.Regular,
            ))
        }
        signatureRadius?.let { add(signatureRadiusTooltipItem(it)) }
        aoeRange?.let { add(aoeRangeTooltipItem(it)) }
    }
}

private fun getEwarName(data: EveData, type: DroneType): String? =
    when {
        isStasisWebifyingDrone(data, type) -> "webification"
        isEnergyNeutralizerDrone(data, type) -> "neutralization"
        isTrackingDisruptingDrone(data, type) -> "disruption"
        isTargetPaintingDrone(data, type) -> "target painting"
        isSensorDampeningDrone(data, type) -> "dampening"
        isEcmDrone(data, type) -> "jamming"
        else -> null
    }

/**
 * Both effect types used for combat ewar drones must have an optimal range, or the !! throws.
 */
private fun standardMetaAttributeItems(
    moduleOrDrone: ModuleOrDrone<*>,
    effectType: ModuleOrDroneType.EffectType,
    descPrefix: String = "",
): List<ValueWithDescription> {
    val optimal = moduleOrDrone.getOptimalRange(effectType)!!.doubleValue
    val falloff = moduleOrDrone.getFalloffRange(effectType)?.doubleValue
    val trackingSpeed = moduleOrDrone.getTrackingSpeed(effectType)?.doubleValue

    return buildList(2) {
        add(optimalRangeTooltipItem(optimal, descPrefix))
        // A zero falloff is dropped like a missing one, while a tracking speed of zero would still
        // get a row.
        if (falloff != null && falloff != 0.0) add(falloffTooltipItem(falloff, descPrefix))
        trackingSpeed?.let { add(trackingSpeedTooltipItem(it, descPrefix)) }
    }
}

private fun optimalRangeTooltipItem(
    optimal: Double,
    descPrefix: String,
) = ValueWithDescription(
    value = optimal.asTooltipDistance(),
    description = descPrefix + "optimal range",
)

private fun falloffTooltipItem(
    falloff: Double,
    descPrefix: String,
) = ValueWithDescription(
    value = falloff.asTooltipDistance(),
    description = descPrefix + "falloff range",
)

private fun trackingSpeedTooltipItem(
    trackingSpeed: Double,
    descPrefix: String,
) = ValueWithDescription(
    value = trackingSpeed.asTrackingSpeed(),
    description = descPrefix + "tracking speed",
)

private fun signatureRadiusTooltipItem(signatureRadius: Double) =
    ValueWithDescription(
        value = signatureRadius.asDistance(),
        description = "signature radius",
    )

private fun aoeRangeTooltipItem(aoeRadius: Double) =
    ValueWithDescription(
        value = aoeRadius.asDistance(),
        description = "effect radius",
    )

/**
 * Only called after displayedModuleRange has checked that missileRange is non-null. When short and
 * long ranges are equal, a single row at 100% chance replaces the short, long and average rows.
 */
private fun missileDisplayedRange(charge: Charge): TextAndTooltip {
    val missileRange = charge.missileRange!!
    val velocity = charge.missileVelocity?.doubleValue
    val flightTime = charge.missileFlightTime?.doubleValue
    val explosionRadius = charge.missileExplosionRadius?.doubleValue
    val explosionVelocity = charge.missileExplosionVelocity?.doubleValue

    val tooltipItems = buildList(5) {
        if (missileRange.shortRange == missileRange.longRange) {
            add(ValueWithDescription(
                value = missileRange.shortRange.asTooltipDistance(),
                description = "with ${1.0.asTooltipChance()} chance"
            ))
        } else {
            add(ValueWithDescription(
                value = missileRange.shortRange.asTooltipDistance(),
                description = "with ${missileRange.shortProbability.asTooltipChance()} chance"
            ))
            add(ValueWithDescription(
                value = missileRange.longRange.asTooltipDistance(),
                description = "with ${missileRange.longProbability.asTooltipChance()} chance"
            ))
            add(ValueWithDescription(
                value = missileRange.averageRange.asTooltipDistance(),
                description = "avg. flight distance"
            ))
        }
        // Each optional missile stat adds a row only when present, so the tooltip holds between
        // one and seven rows.
        if (velocity != null) {
            add(ValueWithDescription(
                value = velocity.asSpeed(),
                description = "flight velocity"
            ))
        }
        // The flight time value is treated as milliseconds by millisAsTimeSec.
        if (flightTime != null) {
            add(ValueWithDescription(
                value = flightTime.millisAsTimeSec(),
                description = "flight time"
            ))
        }
        if (explosionRadius != null) {
            add(ValueWithDescription(
                value = explosionRadius.asDistance(),
                description = "explosion radius"
            ))
        }
        if (explosionVelocity != null) {
            add(ValueWithDescription(
                value = explosionVelocity.asSpeed(),
                description = "explosion velocity"
            ))
        }
    }

    return TextAndTooltip(
        text = missileRange.asString(),
        tooltipContent = {
            ValueWithDescriptionTable(tooltipItems)
        },
    )
}

/**
 * Shared by the warp disruption and webification ranges. The cell text uses asDistance, while the
 * tooltip uses the one-decimal tooltip format.
 */
private fun displayedRange(range: Double) =
    TextAndTooltip(
        text = range.asDistance(),
        tooltipContent = {
            ValueWithDescriptionTable(
                ValueWithDescription(
                    value = range.asTooltipDistance(),
                    description = "range"
                ),
            )
        },
    )

private fun Double.asTooltipDistance(): String =
    this.asDistanceWithPrecision(precision = 1)

private fun Double.asTooltipChance(): String =
    this.fractionAsPercentage(precision = 1)

// Short range rounded down, long range rounded up, both in km
private fun MissileRange.asString(): String {
    // For example, a short range of 12,400 m gives 12 and a long range of 45,100 m gives
    // ceil(45.1) = 46, so the text is "12–46 km" with a narrow no-break space before km.
    val minKm = (this.shortRange / 1000).toInt()
    val maxKm = ceil(this.longRange / 1000).toInt()

    // Only the short range is tested, so any short range above 300 km collapses to ">300 km"
    // whatever the long range is.
    return if (minKm > 300) {
        ">300 km"
    } else {
        "$minKm–${maxKm}\u202fkm"
    }
}
