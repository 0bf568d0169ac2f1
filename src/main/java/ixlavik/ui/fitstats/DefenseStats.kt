/*
 * Renders a fit's defense statistics as two stacked blocks: a three-column table of hitpoints,
 * resist factor and repairs, and a grid of resist bars per damage type. DefenseStats is the entry
 * point and calls HpStats and then ResistStats. ResistStats lays out a caption column, one Auto
 * column per DamageType and a fill column, so every row must emit exactly one caption cell, one
 * cell per damage type in DamageType.entries order, and one summary cell. The optional
 * incoming-damage row uses FitEditorInteractionSource to send a focus request to the damage editor
 * when its Edit button is clicked.
 */
package ixlavik.ui.fitstats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Grid
import androidx.compose.foundation.layout.GridScope
import androidx.compose.foundation.layout.GridTrackSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.localTextStyle
import compose.utils.EasyTooltipPlacement
import compose.utils.tooltip

import eve.data.DamageType
import eve.data.asDps
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond
import eve.data.asMultiplicationFactor
import eve.data.asResistFactor
import eve.data.uniformIfNullOrNone

import kotlin.comparisons.minOf
import kotlin.math.abs
import kotlin.math.roundToInt

import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense
import ixlavik.fitting.resistFactor
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditorInteraction
import ixlavik.ui.fiteditor.FitEditorInteractionSource
import ixlavik.ui.resistanceIndicatorColors
import ixlavik.ui.widgets.PercentageView
import ixlavik.ui.widgets.ValueWithDescription
import ixlavik.ui.widgets.ValueWithDescriptionTable
import ixlavik.utils.AttractAttentionOnValueChange
import ixlavik.utils.DpOffsetY
import ixlavik.utils.localContentColorWithAlpha

/**
 * One resist bar for a single damage type of a single defense layer. The bar fills by the damage
 * not let through (1 - resonance), and its tooltip compares this type's resist factor with the
 * layer's average resist factor.
 */
@Composable
private fun ResistView(
    damageType: DamageType,
    resonance: Double,
    hitpoints: Double,
    averageResistFactor: Double,
    modifier: Modifier = Modifier,
) {
    // EHP against this type is raw hitpoints scaled by the type's resist factor, and ehpRatio
    // measures how this type compares with the layer average.
    val damageTypeResistFactor = resistFactor(resonance)
    val ehp = hitpoints * damageTypeResistFactor
    val ehpRatio = damageTypeResistFactor / averageResistFactor

    // For example, resonance 0.3 fills the bar to 0.7.
    PercentageView(
        modifier = modifier.fillMaxWidth().tooltip(
            placement = EasyTooltipPlacement.ElementBottomCenter(
                DpOffsetY(IxlavikTheme.spacing.xxxsmall)
            )
        ) {
            ValueWithDescriptionTable(
                ValueWithDescription(
                    value = damageTypeResistFactor.asResistFactor(),
                    description = "damage reduction",
                ),
                ValueWithDescription(
                    value = ehp.asHitPoints(true),
                    description = "against ${damageType.displayNameLowercase} damage",
                ),
                if (abs(damageTypeResistFactor - averageResistFactor) < 0.0001) {
                    ValueWithDescription(value = "same", description = "as average")
                } else if (damageTypeResistFactor > averageResistFactor) {
                    ValueWithDescription(
                        value = ehpRatio.asMultiplicationFactor(),
                        description = "better than average",
                    )
                } else if (damageTypeResistFactor < averageResistFactor) {
                    ValueWithDescription(
                        value = (1.0 / ehpRatio).asMultiplicationFactor(),
                        description = "worse than average",
                    )
                } else {
                    ValueWithDescription(value = "same", description = "as average")
                }
            )
        },
        value = 1f - resonance.toFloat(),
        1,
        colors = IxlavikTheme.colors.resistanceIndicatorColors(
            damageType,
        ),
    )
}

/**
 * Right-aligned caption cell at the start of a grid row. When hoverContent is given, hoveredSource
 * must also be given, or the !! below throws; the caption and the hover content then cross-fade in
 * the same box.
 */
@Composable
private fun GridScope.ResistRowCaptionCell(
    text: String,
    modifier: Modifier = Modifier,
    hoverContent: (@Composable () -> Unit)? = null,
    hoveredSource: InteractionSource? = null,
) {
    Box(
        modifier = modifier
            .gridItem(alignment = Alignment.CenterEnd)
            .padding(end = IxlavikTheme.spacing.xxsmall),
        contentAlignment = Alignment.CenterEnd,
    ) {
        if (hoverContent == null) {
            Text(
                text = text,
                style = IxlavikTheme.textStyles.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            // Hover state is read from the caller's interaction source, so hovering anything that
            // shares that source, not just this cell, swaps the content.
            val isHovered = hoveredSource!!.collectIsHoveredAsState().value
            AnimatedVisibility(
                visible = !isHovered,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Text(
                    text = text,
                    style = IxlavikTheme.textStyles.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            AnimatedVisibility(
                visible = isHovered,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                hoverContent()
            }
        }
    }
}

/**
 * Left-aligned summary cell at the end of a grid row, with an optional tooltip. The text is passed
 * to AttractAttentionOnValueChange as the value to watch.
 */
@Composable
private fun GridScope.ResistRowSummaryCell(
    text: String,
    modifier: Modifier = Modifier,
    tooltipContent: (@Composable () -> Unit)? = null,
) {
    AttractAttentionOnValueChange(
        text,
        modifier = modifier
            .gridItem(alignment = Alignment.CenterStart)
            .fillMaxWidth()
            .tooltip(
                placement = EasyTooltipPlacement.ElementCenterStart,
                tooltipContent = tooltipContent,
            )
    ) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth()
                .padding(start = IxlavikTheme.spacing.xxsmall),
            style = localTextStyle(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Emits one full grid row for a defense layer, in column order: caption, one ResistView per damage
 * type, then an EHP summary whose tooltip shows the layer's average resist factor and raw HP.
 */
@Composable
private fun GridScope.ResistsRow(
    name: String,
    defense: ItemDefense,
) {
    val resonances = defense.resonances
    val resistFactor = defense.resistFactor
    val hp = defense.hp.value.toDouble()

    ResistRowCaptionCell(name)

    for (damageType in DamageType.entries) {
        ResistView(
            damageType,
            resonances[damageType].value.toDouble(),
            defense.hp.value.toDouble(),
            resistFactor,
            Modifier.gridItem().maxIntrinsicWidth(IxlavikTheme.sizes.fitStatsPercentageViewWidth),
        )
    }

    ResistRowSummaryCell(
        text = defense.ehp.asHitPoints(true, false),
        tooltipContent = {
            ValueWithDescriptionTable(
                ValueWithDescription(
                    value = resistFactor.asResistFactor(),
                    description = "${defense.name.lowercase()} damage reduction"
                ),
                ValueWithDescription(value = hp.asHitPoints(withUnits = false), description = "raw hitpoints"),
            )
        },
    )
}

/**
 * Emits the incoming damage row in the same column layout as the resist rows. Each bar shows that
 * type's share of the normalized pattern, and the summary shows total DPS. Hover behaviour and the
 * Edit button exist only when an editor interaction source is given.
 */
@Composable
private fun GridScope.IncomingDamageRow(
    fit: Fit,
    fitEditorInteractionSource: FitEditorInteractionSource?,
) {
    // Remembered so the hover state survives recomposition. The same source is attached to the
    // caption, each bar and the summary, so hovering anywhere on the row reveals the Edit button.
    val hoveredSource = remember { MutableInteractionSource() }
    val hoverModifier = if (fitEditorInteractionSource == null) Modifier else Modifier.hoverable(
        hoveredSource
    )

    // An "Edit" button, shown on hover, that moves focus to the incoming damage editor
    val hoverContent: (@Composable () -> Unit)? = if (fitEditorInteractionSource == null) null
    else {
        {
            val shape = IxlavikTheme.shapes.smallCorners
            Text(
                text = "Edit",
                modifier = Modifier
                    .clip(shape)
                    .clickable {
                        // trySend does not suspend, so it can be called from the click callback.
                        fitEditorInteractionSource.trySend(FitEditorInteraction.FocusIncomingDamage)
                    }
                    .focusProperties {
                        // Keeps the button out of keyboard focus traversal; it can only be
                        // activated by pointer.
                        canFocus = false
                    }
                    .border(
                        width = 1.dp,
                        color = localContentColorWithAlpha().copy(alpha = 0.15f),
                        shape = shape,
                    )
                    .padding(
                        horizontal = IxlavikTheme.spacing.xsmall,
                        vertical = IxlavikTheme.spacing.xxsmall,
                    ),
                style = IxlavikTheme.textStyles.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    // hoveredSource is always passed along with hoverContent, which satisfies
    // ResistRowCaptionCell's non-null requirement.
    ResistRowCaptionCell("Damage", modifier = hoverModifier, hoverContent, hoveredSource)

    val damagePattern = fit.incomingDamage.pattern
    // Bars use fractions of the whole pattern, falling back to a uniform pattern via
    // uniformIfNullOrNone, while the tooltips below use the raw damagePattern values.
    val incomingDamagePattern = damagePattern.uniformIfNullOrNone().normalized()!!
    for (damageType in DamageType.entries) {
        PercentageView(
            modifier = Modifier.gridItem()
                .maxIntrinsicWidth(IxlavikTheme.sizes.fitStatsPercentageViewWidth)
                .then(hoverModifier)
                .tooltip(
                    "${damagePattern[damageType].asDps(true)} incoming ${damageType.displayNameLowercase} damage"
                ),
            value = incomingDamagePattern[damageType].toFloat(),
            0,
            colors = IxlavikTheme.colors.resistanceIndicatorColors(
                damageType,
            ),
        )
    }

    // A zero total shows "N/A" rather than a zero DPS figure.
    val total = damagePattern.totalDamage
    ResistRowSummaryCell(
        text = if (total == 0.0) "N/A" else total.asDps(false),
        hoverModifier,
    ) {
        ValueWithDescriptionTable(
            buildList {
                add(
                    ValueWithDescription(
                        value = total.asDps(true),
                        description = "total incoming damage",
                    )
                )
                // The tooltip lists the total first, then one line for each entry of the pattern.
                damagePattern.forEach { damageType, damage ->
                    add(
                        ValueWithDescription(
                            value = damage.asDps(true),
                            description = "${damageType.displayName} damage",
                        )
                    )
                }
            }
        )
    }
}

/**
 * Caps only the width this element reports as its maximum intrinsic width; real measurement passes
 * the incoming constraints unchanged and places the content at the origin. For example, content
 * reporting 120 px under an 80 px cap reports 80.
 */
private fun Modifier.maxIntrinsicWidth(maxWidth: Dp): Modifier {
    return this.then(object : LayoutModifier {
        override fun MeasureScope.measure(
            measurable: Measurable,
            constraints: Constraints,
        ): MeasureResult {
            val placeable = measurable.measure(constraints)
            return layout(placeable.width, placeable.height) {
                placeable.place(0, 0)
            }
        }

        override fun IntrinsicMeasureScope.maxIntrinsicWidth(
            measurable: IntrinsicMeasurable,
            height: Int,
        ): Int = minOf(measurable.maxIntrinsicWidth(height), maxWidth.roundToPx())
    })
}

/**
 * Summary table: the EHP headline with EHP and raw HP details, followed by the resist factor and
 * repair stats.
 */
@Composable
private fun HpStats(fit: Fit) {
    val hitpoints = fit.defenses.hp
    val ehp = fit.defenses.ehp

    StatsTable(
        columns = 3,
        Stat(
            name = "Hitpoints",
            ehp.asHitPoints(true, true),
            details = listOf(
                ValueWithDescription(
                    value = ehp.roundToInt().toString(),
                    description = "effective hitpoints",
                ),
                ValueWithDescription(
                    value = hitpoints.roundToInt().toString(),
                    description = "raw hitpoints",
                )
            )
        ),
        resistFactorStat(fit),
        repairStat(fit)
    )
}

/**
 * The headline shows the resist factor of the layer with the most repaired EHP (local plus
 * remote). If no layer is repaired, it uses the layer with the highest EHP. For example, with only
 * armor repaired at 150 EHP/s the headline shows the armor factor. Details list every layer's
 * damage reduction.
 */
@Composable
private fun resistFactorStat(fit: Fit): Stat {
    val defenses = listOf(fit.defenses.shield, fit.defenses.armor, fit.defenses.structure)

    // maxBy on this fixed three-element list never sees an empty list; on ties it keeps the first,
    // shield. That choice is ignored when every sum is zero.
    val (bestRepaired, repairedEhp) = defenses.map { defense ->
        defense to (defense.ehpRepairedLocally + defense.ehpRepairedRemotely)
    }.maxBy { (_, repairedHp) ->
        repairedHp
    }

    return Stat(
        name = "Resist Factor",
        "${defenses.associateWith { it.resistFactor }[if (repairedEhp > 0.0) bestRepaired else defenses.maxBy { it.ehp }]!!.asResistFactor()} (${if (repairedEhp > 0.0) bestRepaired.name.lowercase() else defenses.maxBy { it.ehp }.name.lowercase()})",
        details = defenses.map { defense ->
            ValueWithDescription(
                value = defenses.associateWith { it.resistFactor }[defense]!!.asResistFactor(),
                description = "${defense.name.lowercase()} damage reduction",
            )
        }
    )
}

/**
 * Builds the Repairs stat: total EHP/s as the headline, and EHP/s plus HP/s detail lines for each
 * nonzero repair source.
 */
private fun repairStat(fit: Fit): Stat {
    data class HpRepair(
        val ehpAmount: Double,
        val hpAmount: Double,
        val defense: ItemDefense,
        val descriptionSuffix: String,
    )

    // Order shield, armor, structure, with local before remote for each, fixes the detail order
    // and lets the shield regen be inserted after the shield entries.
    val defenses = listOf(fit.defenses.shield, fit.defenses.armor, fit.defenses.structure)

    val repairs = mutableListOf<HpRepair>()
    defenses.forEach { defense ->
        repairs.add(
            HpRepair(
                ehpAmount = defense.ehpRepairedLocally,
                hpAmount = defense.hpRepairedLocally,
                defense = defense,
                descriptionSuffix = "repaired locally",
            )
        )
        repairs.add(
            HpRepair(
                ehpAmount = defense.ehpRepairedRemotely,
                hpAmount = defense.hpRepairedRemotely,
                defense = defense,
                descriptionSuffix = "repaired remotely",
            )
        )
    }

    // Only shield local repair counts here; shield remote repair does not change whether regen is
    // counted.
    val hasShieldLocalRepair =
        fit.defenses.shield.ehpRepairedLocally > 0.0
    val hasArmorRepair = repairs.any { it.defense == fit.defenses.armor && it.ehpAmount > 0.0 }
    val hasStructureRepair =
        repairs.any { it.defense == fit.defenses.structure && it.ehpAmount > 0.0 }
    // Armor and structure repairs, local or remote, decide whether shield regen is part of the
    // tally.
    val hasRepairs = hasArmorRepair || hasStructureRepair

    // Peak shield regen is counted in the total only if the shield is locally repaired or no armor
    // or structure repair exists. Otherwise it gets a "*" and an explanation. For example, armor
    // local repair alone leaves regen out of the total and starred.
    val shieldPeakRegen = HpRepair(
        ehpAmount = fit.defenses.shield.peakRegenEhpPerSecond,
        hpAmount = fit.defenses.shield.peakRegenHpPerSecond,
        defense = fit.defenses.shield,
        descriptionSuffix = "peak regen${if (!(hasShieldLocalRepair || !hasRepairs)) "*" else ""}",
    )

    val total = repairs.sumOf { it.ehpAmount } + if (hasShieldLocalRepair || !hasRepairs) {
        shieldPeakRegen.ehpAmount
    } else {
        0.0
    }

    if (hasShieldLocalRepair || !hasRepairs) {
        // Shield entries sit at indices 0 and 1, so counted regen goes at index 2, right after
        // them. Uncounted regen goes to the end of the list instead.
        repairs.add(repairs.indexOfLast { it.defense == fit.defenses.shield } + 1, shieldPeakRegen)
    } else {
        repairs.add(shieldPeakRegen)
    }

    return Stat(
        name = "Repairs",
        total.asHitpointsPerSecond(true, true),
        details = repairs.flatMap { repair ->
            if (repair.ehpAmount == 0.0) {
                return@flatMap emptyList()
            }

            listOf(
                ValueWithDescription(
                    value = repair.ehpAmount.roundToInt().toString(),
                    description = "${repair.defense.name.lowercase()} EHP/s ${repair.descriptionSuffix}",
                ),
                ValueWithDescription(
                    value = repair.hpAmount.roundToInt().toString(),
                    description = "${repair.defense.name.lowercase()} HP/s ${repair.descriptionSuffix}",
                ),
            )
        },
        // explain the marker on the shield peak regen when it's left out of the total
        explanation = if (!(hasShieldLocalRepair || !hasRepairs)) {
            // The explanation appears under the same condition that adds the "*" marker.
            @Composable {
                Text("* Shield peak regeneration is not included in the total")
            }
        } else {
            null
        }
    )
}

/**
 * Resist grid: one row per defense layer, plus an optional spaced incoming-damage row. By default
 * that row shows when an editor can edit it or when the fit already has incoming damage effects.
 */
@Composable
fun ResistStats(
    fit: Fit,
    fitEditorInteractionSource: FitEditorInteractionSource?,
    // The incoming damage row is there to be edited, or to show the damage set elsewhere
    showIncomingDamage: Boolean = fitEditorInteractionSource != null || fit.incomingDamage.effects.isNotEmpty(),
) {
    // Columns are a fixed-width caption column, one Auto column per damage type, and a fill column
    // for the summary; the row composables must match this order.
    Grid(
        config = {
            column(IxlavikTheme.sizes.fitStatsCaptionColumnWidth)
            repeat(DamageType.entries.size) {
                column(GridTrackSize.Auto)
            }

            column(1.fr) // remaining space
            columnGap(IxlavikTheme.spacing.xxsmall)
            rowGap(IxlavikTheme.spacing.xsmall)
        }
    ) {
        val defenses = fit.defenses
        ResistsRow("Shield", defenses.shield)
        ResistsRow("Armor", defenses.armor)
        ResistsRow("Hull", defenses.structure)

        if (showIncomingDamage) {
            // extra spacing row
            Spacer(
                modifier = Modifier.gridItem(columnSpan = 6).height(IxlavikTheme.spacing.xxxsmall)
            )

            IncomingDamageRow(fit, fitEditorInteractionSource)
        }
    }
}

/**
 * Public entry point: the HP summary table above the resist grid, spaced vertically.
 */
@Composable
fun DefenseStats(
    fit: Fit,
    fitEditorInteractionSource: FitEditorInteractionSource?,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        HpStats(fit)
        ResistStats(fit, fitEditorInteractionSource)
    }
}
