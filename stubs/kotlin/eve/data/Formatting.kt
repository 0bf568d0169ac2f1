// Stand-in for the game-data library (eve.data): formatting of values and units for display.
@file:JvmName("Formatting")
package eve.data

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong


/** The space between a number and its unit. */
private const val UNIT_SPACE = "\u202f"

private val symbols = DecimalFormatSymbols(Locale.US)

private val formats = object : ThreadLocal<MutableMap<String, DecimalFormat>>() {
    override fun initialValue() = mutableMapOf<String, DecimalFormat>()
}

private fun format(pattern: String) = formats.get().getOrPut(pattern) {
    DecimalFormat(pattern, symbols).also { it.roundingMode = RoundingMode.HALF_UP }
}

/** Formats with thousands separators and exactly [precision] decimals. */
private fun Double.fixed(precision: Int): String =
    format(if (precision <= 0) "#,##0" else "#,##0." + "0".repeat(precision)).format(this).withoutNegativeZero()

/** Formats with thousands separators and at most [precision] decimals. */
private fun Double.atMost(precision: Int): String =
    format(if (precision <= 0) "#,##0" else "#,##0." + "#".repeat(precision)).format(this).withoutNegativeZero()

private fun String.withoutNegativeZero() = if (startsWith("-") && all { (it == '-') || (it == '0') || (it == '.') || (it == ',') }) substring(1) else this

private fun String.signed(value: Double, withSign: Boolean) = if (withSign && (value > 0.0)) "+$this" else this

private fun String.unit(unit: String, withUnit: Boolean) = if (withUnit) "$this$UNIT_SPACE$unit" else this

/** Formats a number with at most 2 decimals below 10, at most 1 below 100, and none above. */
private fun Double.adaptive(): String = when {
    abs(this) < 10 -> atMost(2)
    abs(this) < 100 -> atMost(1)
    else -> atMost(0)
}


/** Formats with at most [precision] decimals and no trailing zeros, e.g. `1.5` for 1.50. */
fun Double.toDecimalWithPrecisionAtMost(precision: Int): String =
    BigDecimal(this).setScale(precision.coerceAtLeast(0), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        .let { if (it == "-0") "0" else it }

/** Formats with at most [digits] significant digits and no trailing zeros. */
fun Double.toDecimalWithSignificantDigitsAtMost(digits: Int): String {
    if (this == 0.0 || !isFinite())
        return if (this == 0.0) "0" else toString()
    return BigDecimal(this).round(MathContext(digits, RoundingMode.HALF_UP)).stripTrailingZeros().toPlainString()
}

/** Formats an integer, with a `+` before positive numbers if [alwaysIncludeSign]. */
fun Int.toString(alwaysIncludeSign: Boolean): String = if (alwaysIncludeSign && (this > 0)) "+$this" else toString()


fun Double.asCalibration(withUnits: Boolean): String = atMost(1).unit("calibration", withUnits)

fun Double.asCpu(withUnits: Boolean): String = atMost(2).unit("tf", withUnits)

fun Double.asPower(withUnits: Boolean): String = atMost(2).unit("MW", withUnits)

fun Double.asVolume(withUnits: Boolean): String = atMost(2).unit("m³", withUnits)

fun Double.asCapacitorEnergy(withSign: Boolean = false): String = adaptive().signed(this, withSign).unit("GJ", true)

fun Double.asCapacitorEnergyPerSecond(withSign: Boolean = false): String = atMost(2).signed(this, withSign).unit("GJ/s", true)

fun Double.asDamage(withUnits: Boolean): String = atMost(1).unit("HP", withUnits)

fun Double.asDps(withUnits: Boolean): String = atMost(1).unit("DPS", withUnits)

/**
 * Formats a distance given in metres: metres below 10 km, kilometres with at most one decimal
 * below 100 km, whole kilometres above.
 */
fun Double.asDistance(withUnit: Boolean = true, withSign: Boolean = false): String {
    val text = when {
        !withUnit || (abs(this) < 10_000) -> atMost(0).unit("m", withUnit)
        abs(this) < 100_000 -> (this / 1000).atMost(1).unit("km", true)
        else -> (this / 1000).atMost(0).unit("km", true)
    }
    return text.signed(this, withSign)
}

/** Formats a distance given in metres with exactly [precision] decimals, in m or km. */
fun Double.asDistanceWithPrecision(precision: Int): String =
    if (abs(this) < 10_000) fixed(precision).unit("m", true)
    else (this / 1000).fixed(precision).unit("km", true)

private const val METRES_PER_AU = 149_597_870_700.0

/** Formats a distance given in metres, in astronomical units. */
fun Double.asDistanceAu(): String = (this / METRES_PER_AU).atMost(2).unit("AU", true)

/** Formats an optimal range and its falloff, e.g. `20 + 12 km`. */
fun asRange(optimal: Double, falloff: Double?): String {
    if ((falloff == null) || (falloff == 0.0))
        return optimal.asDistance()
    return "${optimal.asDistance()} + ${falloff.asDistance()}"
}

fun Double.asSpeed(withSign: Boolean = false): String = adaptive().signed(this, withSign).unit("m/s", true)

fun Double.asTrackingSpeed(): String = toDecimalWithSignificantDigitsAtMost(3).unit("rad/s", true)

fun Double.asSignatureRadius(withUnit: Boolean): String = atMost(1).unit("m", withUnit)

fun Double.asHitPoints(ehp: Boolean = false, withUnits: Boolean = true): String =
    asHitPoints(this, ehp = ehp, withUnits = withUnits, withSign = false)

fun asHitPoints(value: Double, ehp: Boolean, withUnits: Boolean, withSign: Boolean): String =
    value.atMost(0).signed(value, withSign).unit(if (ehp) "EHP" else "HP", withUnits)

fun Double.asHitpointsPerSecond(ehp: Boolean = false, withUnits: Boolean = true): String =
    atMost(1).unit(if (ehp) "EHP/s" else "HP/s", withUnits)

fun asIntNumber(value: Double, withSign: Boolean): String = value.roundToLong().toDouble().atMost(0).signed(value, withSign)

/** Formats an amount of ISK: with two decimals below a million, and in millions, billions or trillions above. */
fun Double.asIsk(withUnits: Boolean = true): String {
    val text = when {
        abs(this) >= 1e12 -> (this / 1e12).atMost(2) + "T"
        abs(this) >= 1e9 -> (this / 1e9).atMost(2) + "B"
        abs(this) >= 1e6 -> (this / 1e6).atMost(2) + "M"
        else -> atMost(2)
    }
    return text.unit("ISK", withUnits)
}

fun MiningInfo.asMinedAndWastedAmounts(): String {
    val mined = minedPerHour.asVolumePerHour(withUnits = true, withSign = false)
    val residue = residuePerHour ?: return mined
    return "$mined (${residue.asVolumePerHour(withUnits = false, withSign = false)} wasted)"
}

fun Double.asMultiplicationFactor(): String = "×" + atMost(2)

/** Formats a resist factor (how many times the raw hit points the effective ones are). */
fun Double.asResistFactor(): String = "×" + atMost(2)

fun Double.asSensorStrength(): String = atMost(1).unit("points", true)

fun Double.asSpoolupCycles(): String = atMost(1) + if (this == 1.0) " cycle" else " cycles"

fun Double.asVolumePerHour(withUnits: Boolean, withSign: Boolean): String =
    adaptive().signed(this, withSign).unit("m³/h", withUnits)


/** Formats a value already in percent, e.g. 10 as `10%`. */
@JvmName("asPercentageOf")
fun Double.asPercentage(precision: Int, withSign: Boolean = false): String = asPercentage(this, precision, withSign)

/** Formats a value already in percent, e.g. 10 as `10%`. */
fun asPercentage(percentage: Double, precision: Int, withSign: Boolean = false): String =
    percentage.fixed(precision).signed(percentage, withSign) + "%"

/** Formats a value already in percent, with one decimal below [belowPercent] and none above. */
fun asPercentageWithTenthsIfBelow(percentage: Double, belowPercent: Int, withSign: Boolean): String =
    asPercentage(percentage, if (abs(percentage) < belowPercent) 1 else 0, withSign)

/** Formats a fraction as a percentage, e.g. 0.055 as `5.5%` with precision 1. */
@JvmName("fractionAsPercentageOf")
fun Double.fractionAsPercentage(precision: Int, withSign: Boolean = false): String =
    fractionAsPercentage(this, precision, withSign)

/** Formats a fraction as a percentage, e.g. 0.055 as `5.5%` with precision 1. */
fun fractionAsPercentage(fraction: Double, precision: Int, withSign: Boolean = false): String =
    asPercentage(fraction * 100, precision, withSign)

/** Formats a fraction as a percentage, with one decimal below [belowPercent] percent and none above. */
fun fractionAsPercentageWithTenthsIfBelow(fraction: Double, belowPercent: Int, withSign: Boolean): String =
    asPercentageWithTenthsIfBelow(fraction * 100, belowPercent, withSign)

/** Formats a fraction as a percentage with at most [precision] decimals. */
fun Double.fractionAsPercentageWithPrecisionAtMost(precision: Int): String = (this * 100).atMost(precision) + "%"

/** Formats a damage resonance as the resistance it gives, e.g. 0.25 as `75%`. */
fun resonanceAsResistancePercentageWithPrecisionAtMost(resonance: Double, precision: Int): String =
    (1 - resonance).fractionAsPercentageWithPrecisionAtMost(precision)


/** Formats a duration given in milliseconds as hours, minutes and seconds, e.g. `1h 2m 30s`. */
fun Double.millisAsTime(): String {
    if (isInfinite())
        return "forever"
    val totalSeconds = this / 1000
    if (abs(totalSeconds) < 60)
        return totalSeconds.atMost(1) + "s"
    val seconds = totalSeconds.roundToLong()
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return listOfNotNull(
        if (h > 0) "${h}h" else null,
        if ((m > 0) || ((h > 0) && (s > 0))) "${m}m" else null,
        if (s > 0) "${s}s" else null,
    ).joinToString(" ")
}

/** Formats a duration given in milliseconds, in seconds, e.g. `2.5 s`. */
fun Double.millisAsTimeSec(): String = (this / 1000).atMost(2).unit("s", true)
