package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import eve.data.AttributeModifier
import eve.data.DamageType
import eve.data.asCapacitorEnergy
import eve.data.asHitPoints
import eve.data.millisAsTimeSec
import eve.data.asPercentage
import eve.data.asPercentageWithTenthsIfBelow
import eve.data.fractionAsPercentage
import eve.data.fractionAsPercentageWithTenthsIfBelow
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.attributeName
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.TextAndTooltip
import ixlavik.ui.widgets.ValueWithDescription
import ixlavik.ui.widgets.ValueWithDescriptionTable
import kotlin.math.abs

/**
 * Narrow no-break spaces around a bar, used to join the values built by effectMagnitudeListAsText.
 */
const val MULTIPLE_VALUES_SEPARATOR = "\u202f|\u202f"


/**
 * A non-null string becomes a Value; a null string yields the given Missing, or null when that is
 * null too.
 */
fun String?.valueOr(missing: Missing?) = this?.let { Value(it) } ?: missing

/**
 * Keeps only effects whose contextEffect equals the given one, so the default null selects effects
 * that have no context effect, then groups them by their target property.
 */
fun EveItem<*>.appliedEffectsByTargetProperty(
    contextEffect: RemoteEffect? = null
) = appliedEffects.filter { it.contextEffect == contextEffect }.groupBy { it.targetProperty }

/**
 * The returned source ignores the fit and item and always yields Value(text), which lets fixed
 * text act as a main source, as withCellText does.
 */
fun <T : AffectingItemInfo<*>> immediateEffectSource(
    text: String,
    description: String = ""
): DisplayedEffectSource<T> {
    return object : DisplayedEffectSource<T>(description) {
        override fun valueOrMissingText(
            fit: Fit,
            affectingItemInfo: T,
            isCellDisplay: Boolean
        ) = Value(text)

    }
}


/**
 * The cast is needed because the shared property objects are typed to ModuleInfo or
 * DroneGroupInfo, and they are only cast after the when branch has matched that type.
 */
@Suppress("UNCHECKED_CAST")
fun <T : AffectingItemInfo<*>> T.displayedEffect(
    mainSource: DisplayedEffectSource<in T>?,
    tooltipSources: List<DisplayedEffectSource<in T>>,
    showEffectCount: Boolean = false,
    allSourcesMissingText: String?,
    showApproximateValuesNote: Boolean = false
): TextAndTooltip? {
    // Module and drone-group tooltips get extra rows here. The cell fallback below reads
    // tooltipSources and not fullTooltipSources, so these extras can never become cell text.
    // Activation cost needs the module to be in the shown fit with a non-null capacitorNeed. The
    // active duration row is skipped when either duration source is already listed.
    val fullTooltipSources = when (this) {
        is ModuleInfo -> buildList<DisplayedEffectSource<in T>>(tooltipSources.size + 2) {
            addAll(tooltipSources)
            if (fit == module.fit && module.capacitorNeed != null) {
                add(MODULE_ACTIVATION_COST_PROPERTY as DisplayedEffectSource<T>)
            }
            if ((MODULE_DURATION_PROPERTY as DisplayedEffectSource<T>) !in tooltipSources &&
                (ACTIVE_MODULE_DURATION_PROPERTY as DisplayedEffectSource<T>) !in tooltipSources
            ) {
                add(ACTIVE_MODULE_DURATION_PROPERTY as DisplayedEffectSource<T>)
            }
        }

        is DroneGroupInfo -> buildList<DisplayedEffectSource<in T>>(tooltipSources.size + 1) {
            addAll(tooltipSources)
            if (fit == droneGroup.fit) {
                add(DRONE_EHP_PROPERTY as DisplayedEffectSource<T>)
            }
        }

        else -> tooltipSources
    }

    // Each source is evaluated once in tooltip mode. The map feeds the tooltip rows and also
    // decides which tooltip sources may contribute cell text.
    val tooltipValueOrMissingBySource =
        fullTooltipSources.associateWith { it.valueOrMissingText(fit, this, false) }

    // Only Value results become rows, in the order of fullTooltipSources; Missing and null results
    // are dropped.
    val tooltipValuesWithDescription = fullTooltipSources.mapNotNull { source ->
        val valueOrMissing = tooltipValueOrMissingBySource[source]
        if (valueOrMissing is Value) {
            val description = source.description
            ValueWithDescription(valueOrMissing.text, description)
        } else null
    }

    // With a main source, its cell-mode result is used whatever the tooltip gives. Otherwise, only
    // tooltip sources that produced a Value are evaluated again with isCellDisplay = true, because
    // cell formatting can differ.
    val valueOrMissing = when {
        mainSource != null -> mainSource.valueOrMissingText(fit, this, true)
        else -> {
            val tooltipValues = tooltipSources.mapNotNull { source ->
                when (tooltipValueOrMissingBySource[source]) {
                    is Value -> source.valueOrMissingText(fit, this, true)
                    else -> null
                }
            }
            when {
                // When every source returns null, or there are no sources, nothing is shown, even
                // if allSourcesMissingText is set. That text only applies when some source is
                // Missing and none has a Value.
                tooltipSources.all { tooltipValueOrMissingBySource[it] == null } -> null

                tooltipValues.isNotEmpty() -> {
                    // With three valued sources and showEffectCount, the cell reads "3 effects";
                    // otherwise it shows the first source's cell value.
                    if (tooltipValues.size == 1 || !showEffectCount)
                        tooltipValues.first()
                    else
                        "${tooltipValues.size} effects".valueOr(null)
                }

                allSourcesMissingText != null -> Missing(allSourcesMissingText)
                else -> null
            }
        }
    } ?: return null

    // Missing renders as a dimmed "N/A" whose tooltip gives the reason. Value renders its text,
    // with the row table as tooltip.
    return when (valueOrMissing) {
        is Missing -> {
            val tooltipText = valueOrMissing.text
            TextAndTooltip(
                "N/A",
                { LocalContentColor.current.copy(alpha = ContentAlpha.disabled) },
                { Text(tooltipText) }
            )
        }

        is Value -> {
            val text = valueOrMissing.text
            // With no rows the tooltip is null, so an empty popup never appears and the
            // approximate-values note is never shown alone.
            val tooltip: (@Composable () -> Unit)? = if (tooltipValuesWithDescription.isEmpty()) null else {
                {
                    Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
                        ValueWithDescriptionTable(tooltipValuesWithDescription)
                        if (showApproximateValuesNote) {
                            Text("*values are approximate", style = IxlavikTheme.textStyles.footnote)
                        }
                    }
                }
            }

            TextAndTooltip(text, tooltipContent = tooltip)
        }
    }
}

/**
 * The main source drives the cell and also heads the tooltip. Since a main source is given,
 * allSourcesMissingText is never consulted.
 */
fun <T : AffectingItemInfo<*>> T.withMergedMainSource(
    mainSource: DisplayedEffectSource<in T>,
    vararg tooltipSources: DisplayedEffectSource<in T>
): TextAndTooltip? {
    val sources = buildList<DisplayedEffectSource<in T>> {
        add(mainSource)
        addAll(tooltipSources)
    }
    return displayedEffect(mainSource, sources, allSourcesMissingText = null)
}

fun <T : AffectingItemInfo<*>> T.withMergedMainSource(
    mainSource: DisplayedEffectSource<in T>,
    tooltipSources: List<DisplayedEffectSource<in T>>
): TextAndTooltip? {
    val sources = buildList<DisplayedEffectSource<in T>> {
        add(mainSource)
        addAll(tooltipSources)
    }
    return displayedEffect(mainSource, sources, allSourcesMissingText = null)
}

/**
 * The main source only drives the cell; the tooltip holds the listed sources plus any module or
 * drone-group extras.
 */
fun <T : AffectingItemInfo<*>> T.withSeparateMainSource(
    mainSource: DisplayedEffectSource<in T>,
    vararg tooltipSources: DisplayedEffectSource<in T>
): TextAndTooltip? {
    return withSeparateMainSource(mainSource, tooltipSources.toList())
}

fun <T : AffectingItemInfo<*>> T.withSeparateMainSource(
    mainSource: DisplayedEffectSource<in T>,
    tooltipSources: List<DisplayedEffectSource<in T>>,
    showApproximateValuesNote: Boolean = false
): TextAndTooltip? {
    return displayedEffect(
        mainSource,
        tooltipSources.toList(),
        allSourcesMissingText = null,
        showApproximateValuesNote = showApproximateValuesNote
    )
}

/**
 * No main source, so the cell comes from the sources themselves, optionally collapsed to an "N
 * effects" count.
 */
fun <T : AffectingItemInfo<*>> T.withoutMainSource(
    allSourcesMissingText: String?,
    showEffectCount: Boolean,
    vararg sources: DisplayedEffectSource<in T>
): TextAndTooltip? {
    return displayedEffect(null, sources.toList(), showEffectCount, allSourcesMissingText)
}

/**
 * Same as the vararg form, but showEffectCount is always false, so the first valued source fills
 * the cell.
 */
fun <T : AffectingItemInfo<*>> T.withoutMainSource(
    allSourcesMissingText: String? = null,
    sources: List<DisplayedEffectSource<in T>>
): TextAndTooltip? {
    return displayedEffect(null, sources, false, allSourcesMissingText)
}

fun <T : AffectingItemInfo<*>> T.withoutMainSource(
    allSourcesMissingText: String? = null,
    vararg sources: DisplayedEffectSource<in T>
): TextAndTooltip? {
    return withoutMainSource(allSourcesMissingText, sources.toList())
}

fun <T : AffectingItemInfo<*>> T.withoutMainSource(
    vararg sources: DisplayedEffectSource<in T>
): TextAndTooltip? {
    return withoutMainSource(null, *sources)
}

/**
 * The cell shows the fixed text, and the given sources appear only in the tooltip.
 */
fun <T : AffectingItemInfo<*>> T.withCellText(
    text: String,
    vararg tooltipSources: DisplayedEffectSource<in T>
): TextAndTooltip? {
    return displayedEffect(immediateEffectSource(text), tooltipSources.toList(), allSourcesMissingText = null)
}

/**
 * Returns the single operation shared by all effects. It returns null for an empty collection or
 * mixed operations, and callers then skip combining magnitudes.
 */
fun Collection<AppliedEffect>.operation(): AttributeModifier.Operation? {
    if (isEmpty())
        return null
    val op = first().operation
    for (effect in this) {
        if (effect.operation != op)
            return null
    }
    return op
}

/**
 * A single value is returned as is for any operation, even NONE. Multiplicative kinds take the
 * product, so 1.1 and 1.2 give 1.32. ADD_PERCENT compounds, so 10 and 20 give 100*(1.1*1.2-1) =
 * 32. MULTIPLY_PERCENT turns 110 and 120 into 1.1*1.2*100 = 132. SUBTRACT is summed like ADD. SET
 * keeps the last value. SET_MAX_ABS and COERCE_AT_LEAST keep the largest absolute value,
 * COERCE_AT_MOST the smallest, and all three drop the sign.
 */
private fun Collection<Double>.cumulative(operation: AttributeModifier.Operation): Double? {
    if (isEmpty())
        return null
    else if (size == 1)
        return first()

    return when (operation) {
        AttributeModifier.Operation.PRE_MULTIPLY,
        AttributeModifier.Operation.POST_MULTIPLY -> fold(1.0) { acc, p -> acc * p }

        AttributeModifier.Operation.ADD -> sum()
        AttributeModifier.Operation.SUBTRACT -> sum()
        AttributeModifier.Operation.ADD_PERCENT -> fold(1.0) { acc, value ->
            acc * (1 + value / 100)
        }.let { 100 * (it - 1) }

        AttributeModifier.Operation.MULTIPLY_PERCENT -> fold(1.0) { acc, value ->
            acc * value / 100
        } * 100

        AttributeModifier.Operation.POST_DIVIDE -> fold(1.0) { acc, p -> acc * p }
        AttributeModifier.Operation.SET -> last()
        AttributeModifier.Operation.SET_MAX_ABS -> maxOf { abs(it) }
        AttributeModifier.Operation.COERCE_AT_LEAST -> maxOf { abs(it) }
        AttributeModifier.Operation.COERCE_AT_MOST -> minOf { abs(it) }
        AttributeModifier.Operation.NONE -> null
        AttributeModifier.Operation.UNHANDLED -> null
    }
}

/**
 * Mirrors a magnitude around its neutral value: 1.2 multiplier becomes 0.8, 120 percent becomes
 * 80, +x becomes -x. For POST_DIVIDE, d becomes d/(2d-1), which negates the shown fraction. For
 * example, 2 shows as 1/2-1 = -50%, while its inverse 2/3 shows as 1/(2/3)-1 = +50%.
 */
fun Double.invert(operation: AttributeModifier.Operation): Double {
    return when (operation) {
        AttributeModifier.Operation.PRE_MULTIPLY,
        AttributeModifier.Operation.POST_MULTIPLY -> 2 - this

        AttributeModifier.Operation.ADD,
        AttributeModifier.Operation.SUBTRACT -> -this

        AttributeModifier.Operation.ADD_PERCENT -> -this
        AttributeModifier.Operation.MULTIPLY_PERCENT -> 200 - this
        AttributeModifier.Operation.POST_DIVIDE -> this / ((2 * this) - 1)
        AttributeModifier.Operation.SET -> 1 - this
        AttributeModifier.Operation.SET_MAX_ABS,
        AttributeModifier.Operation.COERCE_AT_LEAST,
        AttributeModifier.Operation.COERCE_AT_MOST -> throw IllegalArgumentException("$operation operation can't be inverted")

        AttributeModifier.Operation.NONE,
        AttributeModifier.Operation.UNHANDLED -> this
    }

}

/**
 * Effects with a null magnitude are skipped. The result is null when operations are mixed or no
 * magnitude remains. Inversion comes after combining and throws for SET_MAX_ABS, COERCE_AT_LEAST
 * and COERCE_AT_MOST.
 */
fun cumulativeMagnitude(
    appliedEffects: Collection<AppliedEffect>,
    invertMagnitude: Boolean
): Double? {
    val operation = appliedEffects.operation() ?: return null
    val magnitudes = appliedEffects.mapNotNull { it.magnitude }
    val magnitude = magnitudes.cumulative(operation) ?: return null
    return if (invertMagnitude) magnitude.invert(operation) else magnitude
}

fun effectMagnitudeAsText(
    appliedEffects: Collection<AppliedEffect>,
    invertMagnitude: Boolean,
    isCellDisplay: Boolean,
    absoluteValue: (Double, Boolean, Boolean) -> String
): String? {
    // The operation is only fetched here to pick the formatting; cumulativeMagnitude does the
    // combining.
    val op = appliedEffects.operation() ?: return null
    val magnitude = cumulativeMagnitude(appliedEffects, invertMagnitude) ?: return null
    return effectMagnitudeAsText(magnitude, op, isCellDisplay, absoluteValue)
}

/**
 * Cell display shows tenths only below 10%. Tooltips use whole percent once the fraction reaches 1
 * (100%) in either sign, and one decimal below that.
 */
fun Double.fractionText(
    isCellDisplay: Boolean,
    withSign: Boolean = true
): String {
    return if (isCellDisplay) {
        fractionAsPercentageWithTenthsIfBelow(
            fraction = this,
            belowPercent = 10,
            withSign = withSign
        )
    } else {
        val precision = if (abs(this) >= 1) 0 else 1
        fractionAsPercentage(fraction = this, precision = precision, withSign = withSign)
    }
}

/**
 * Like fractionText, but the input is already in percent, so the tooltip threshold is 100 rather
 * than 1.
 */
private fun Double.percentageText(
    isCellDisplay: Boolean,
    withSign: Boolean = true
): String {
    return if (isCellDisplay) {
        asPercentageWithTenthsIfBelow(
            percentage = this,
            belowPercent = 10,
            withSign = withSign
        )
    } else {
        val precision = if (abs(this) >= 100) 0 else 1
        asPercentage(percentage = this, precision = precision, withSign = withSign)
    }
}

/**
 * A zero magnitude means no change and yields null, except for SET and SET_MAX_ABS, where zero is
 * a real target value. Multipliers are shown as change, so 1.32 becomes +32% and a POST_DIVIDE of
 * 1.25 becomes 1/1.25-1 = -20%. absoluteValue receives the value, a sign flag and isCellDisplay.
 * Its sign flag is true for ADD and SUBTRACT whatever withSign is, and false for set-like kinds.
 * SUBTRACT is negated so the sign reads as the change.
 */
fun effectMagnitudeAsText(
    magnitude: Double,
    operation: AttributeModifier.Operation,
    isCellDisplay: Boolean,
    absoluteValue: (Double, Boolean, Boolean) -> String,
    withSign: Boolean = true
): String? {
    if (operation != AttributeModifier.Operation.SET &&
        operation != AttributeModifier.Operation.SET_MAX_ABS && magnitude == 0.0)
        return null
    return when (operation) {
        AttributeModifier.Operation.PRE_MULTIPLY,
        AttributeModifier.Operation.POST_MULTIPLY -> (magnitude - 1).fractionText(isCellDisplay, withSign)

        AttributeModifier.Operation.ADD -> absoluteValue(magnitude, true, isCellDisplay)
        AttributeModifier.Operation.SUBTRACT -> absoluteValue(-magnitude, true, isCellDisplay)
        AttributeModifier.Operation.ADD_PERCENT -> magnitude.percentageText(
            isCellDisplay,
            withSign
        )

        AttributeModifier.Operation.MULTIPLY_PERCENT -> (magnitude - 100).percentageText(
            isCellDisplay,
            withSign
        )

        AttributeModifier.Operation.POST_DIVIDE -> (1 / magnitude - 1).fractionText(
            isCellDisplay,
            withSign
        )

        AttributeModifier.Operation.SET,
        AttributeModifier.Operation.SET_MAX_ABS,
        AttributeModifier.Operation.COERCE_AT_LEAST,
        AttributeModifier.Operation.COERCE_AT_MOST -> absoluteValue(
            magnitude,
            false,
            isCellDisplay
        )

        AttributeModifier.Operation.NONE,
        AttributeModifier.Operation.UNHANDLED -> null
    }
}

fun effectMagnitudeRangeAsText(
    minMagnitude: Double,
    maxMagnitude: Double,
    operation: AttributeModifier.Operation,
    isCellDisplay: Boolean,
    absoluteValue: (Double, Boolean, Boolean) -> String
): String? {
    // When min is non-zero and differs from max, min keeps its sign but loses its '%' and
    // everything after it, and max loses its leading sign. So +10% and +20% become "+10–20%". A
    // null from either side makes the whole result null.
    if (minMagnitude != 0.0 && minMagnitude != maxMagnitude) {
        var minText = effectMagnitudeAsText(minMagnitude, operation, isCellDisplay, absoluteValue)
            ?: return null
        var maxText = effectMagnitudeAsText(maxMagnitude, operation, isCellDisplay, absoluteValue)
            ?: return null
        minText = minText.substringBefore('%')
        maxText = maxText.trimStart('+', '-')
        return minText + "\u2013" + maxText
    }
    // A zero or equal minimum collapses the range to the maximum alone.
    return effectMagnitudeAsText(maxMagnitude, operation, isCellDisplay, absoluteValue)
}

fun effectMagnitudeListAsText(
    magnitudes: List<Double>,
    operation: AttributeModifier.Operation,
    isCellDisplay: Boolean,
    absoluteValue: (Double, Boolean, Boolean) -> String
): String {
    // A magnitude that formats to null shows as "0". For example, multipliers 1.1, 1.2 and 1.3
    // give "+10% | 20% | 30%" before trimming and "+10 | 20 | 30%" after. A single value passes
    // through unchanged, and an empty list gives an empty string.
    val texts =
        magnitudes.mapTo(mutableListOf()) { effectMagnitudeAsText(it, operation, isCellDisplay, absoluteValue) ?: "0" }
    for (i in 1..texts.lastIndex) {
        texts[i] = texts[i].trimStart('+', '-')
    }
    for (i in 0..texts.lastIndex - 1) {
        // Only the first value keeps its sign and only the last one keeps its '%' suffix
        texts[i] = texts[i].substringBefore('%')
    }
    return texts.joinToString(MULTIPLE_VALUES_SEPARATOR)
}

/**
 * Zero yields null so callers can omit the value. Cells show tenths below 10%; tooltips always use
 * one decimal.
 */
fun Double.asStandardPercentageNullIfZero(isCellDisplay: Boolean, withSign: Boolean = false) =
    if (this == 0.0)
        null
    else if (isCellDisplay)
        asPercentageWithTenthsIfBelow(this, 10, withSign)
    else
        asPercentage(this, 1, withSign)

fun Double.asStandardPercentage(isCellDisplay: Boolean, withSign: Boolean = false) =
    if (isCellDisplay)
        asPercentageWithTenthsIfBelow(this, 10, withSign)
    else
        asPercentage(this, 1, withSign)

/**
 * The capacitor energy one activation of the module costs.
 */
val MODULE_ACTIVATION_COST_PROPERTY = object : DisplayedEffectSource<ModuleInfo>("activation cost") {
    // A zero capacitor need yields null, so no activation cost row is added.
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: ModuleInfo, isCellDisplay: Boolean) =
        affectingItemInfo.module.capacitorNeed.doubleValue.takeIf { it != 0.0 }?.asCapacitorEnergy().valueOr(null)
}

/**
 * The module's activation duration.
 */
val MODULE_DURATION_PROPERTY = object : DisplayedEffectSource<ModuleInfo>("duration") {
    // The duration is in milliseconds and is shown in seconds; a non-positive duration yields null
    // and no row.
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: ModuleInfo, isCellDisplay: Boolean) =
        affectingItemInfo.module.activationDuration.doubleValue.takeIf { it > 0.0 }?.millisAsTimeSec().valueOr(null)
}

/**
 * The activation duration, only while the module is active.
 */
val ACTIVE_MODULE_DURATION_PROPERTY = object : DisplayedEffectSource<ModuleInfo>("activation duration") {
    // Relies on the order of Module.State: any state before ACTIVE gives null, so only active or
    // higher modules show a duration.
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: ModuleInfo, isCellDisplay: Boolean) =
        if (affectingItemInfo.module.state < Module.State.ACTIVE) null
        else MODULE_DURATION_PROPERTY.valueOrMissingText(fit, affectingItemInfo, isCellDisplay)
}

/**
 * The effective hitpoints of one drone of the group, against uniform damage.
 */
val DRONE_EHP_PROPERTY = object : DisplayedEffectSource<DroneGroupInfo>("effective hitpoints, each") {
    // Attributes the drone lacks count as 0.0. For each layer, resonances are averaged over all
    // damage types, with missing or non-positive ones counted as 1.0, and the layer's HP is
    // divided by that average. For example, 1000 shield HP at 0.5 average resonance adds 2000.
    // Shield and armor names take the layer as a prefix plus the capitalised name, while hull uses
    // the bare name.
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: DroneGroupInfo, isCellDisplay: Boolean): ValueOrMissing? {
        val drone = affectingItemInfo.droneGroup
        fun value(name: String) = drone.attr(name)?.let { drone.anyProperty(it).doubleValue } ?: 0.0
        val ehp = listOf("shield" to "shieldCapacity", "armor" to "armorHP", "" to "hp").sumOf { (layer, hpName) ->
            val resonance = DamageType.entries.map { damageType ->
                val name = damageType.attributeName + "DamageResonance"
                value(if (layer.isEmpty()) name else layer + name.replaceFirstChar { it.uppercase() }).takeIf { it > 0 } ?: 1.0
            }.average()
            value(hpName) / resonance
        }
        // A total that is not positive gives no row, and units are dropped in cell display.
        return if (ehp > 0) Value(ehp.asHitPoints(ehp = true, withUnits = !isCellDisplay)) else null
    }
}
