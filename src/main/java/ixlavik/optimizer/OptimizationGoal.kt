/*
 * Defines the scoring goals a fit optimizer can maximize. Each goal pairs a score over a Fit with
 * an optional module filter, flags for offering active-module and RAH inclusion, optional Compose
 * UI and a function giving a defaultTempRange for a starting fit. The companion holds fixed EHP
 * and resistance goals for shield, armor and total defenses. dualOptimizationGoal blends two goals
 * into one: it scores both once on the original fit, scales each later score by the other goal's
 * original score, and mixes them with a weight that a slider in the extra UI changes.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import compose.utils.LocalEnabled
import eve.data.DamageType
import eve.data.EveData
import eve.data.asHitPoints
import eve.data.toDecimalWithSignificantDigitsAtMost
import eve.data.types.ModuleType
import ixlavik.fitting.Fit
import ixlavik.fitting.resistFactor
import ixlavik.utils.weightedAverage
import kotlin.math.log10
import kotlin.math.pow

/**
 * eval only delegates to score, so any goal can be passed where a ScoreFunction is expected.
 */
class OptimizationGoal(
    val name: String,
    val score: (Fit) -> Double,
    val moduleFilter: (context(EveData) (ModuleType) -> Boolean)? = null,
    val activeModulesInclusionChoice: Boolean = false,
    val rahInclusionChoice: Boolean = false,
    val extraUi: (@Composable ColumnScope.() -> Unit)? = null,
    val defaultTempRange: (Fit) -> ClosedFloatingPointRange<Double>,
): ScoreFunction {
    /**
     * Wraps a fixed range in a lambda that ignores the fit, so callers with a constant range need
     * not write one.
     */
    constructor(
        name: String,
        score: (Fit) -> Double,
        moduleFilter: (context(EveData) (ModuleType) -> Boolean)? = null,
        activeModulesInclusionChoice: Boolean = false,
        rahInclusionChoice: Boolean = false,
        extraUi: (@Composable ColumnScope.() -> Unit)? = null,
        defaultTempRange: ClosedFloatingPointRange<Double>,
    ) : this(name, score, moduleFilter, activeModulesInclusionChoice, rahInclusionChoice, extraUi, { defaultTempRange })

    override fun eval(fit: Fit): Double =
        score(fit)

    override fun toString(): String =
        name

    companion object {

        /**
         * Resistance scores stay on the same scale whatever the fit, so these goals share one
         * fixed range instead of deriving it from the fit.
         */
        private val ResistanceOptimizationDefaultTempRange = 0.01..100.0

        /**
         * The range spans two orders of magnitude either side of the starting EHP; for example,
         * 20,000 EHP gives 200..2,000,000, and a fit with 0 EHP gives 0..0.
         */
        val TotalEhp = OptimizationGoal(
            "Total EHP",
            { it.defenses.ehp },
            { canImproveEhp(it) },
            activeModulesInclusionChoice = true,
            rahInclusionChoice = true,
            defaultTempRange = {
                val baseEhp = it.defenses.ehp
                val startTemp = baseEhp / 100
                val endTemp = baseEhp * 100
                startTemp..endTemp
            }
        )

        val ShieldEhp = OptimizationGoal(
            "Shield EHP",
            { it.defenses.shield.ehp },
            { canImproveShieldEhp(it) },
            activeModulesInclusionChoice = true,
            defaultTempRange = {
                val baseEhp = it.defenses.shield.ehp
                val startTemp = baseEhp / 100
                val endTemp = baseEhp * 100
                startTemp..endTemp
            }
        )

        val ArmorEhp = OptimizationGoal(
            "Armor EHP",
            { it.defenses.armor.ehp },
            { canImproveArmorEhp(it) },
            activeModulesInclusionChoice = true,
            rahInclusionChoice = true,
            defaultTempRange = {
                val baseEhp = it.defenses.armor.ehp
                val startTemp = baseEhp / 100
                val endTemp = baseEhp * 100
                startTemp..endTemp
            }
        )

        /**
         * Scores the weakest damage type: each type's resonance goes through resistFactor, and the
         * minimum over all DamageType entries is the result.
         */
        val LowestShieldResistance = OptimizationGoal(
            "Lowest resistance",
            { fit ->
                DamageType.entries.minOf { resistFactor(fit.defenses.shield.resonances[it].doubleValue) }
            },
            { canImproveShieldResists(it) },
            activeModulesInclusionChoice = true,
            defaultTempRange = ResistanceOptimizationDefaultTempRange
        )

        val LowestArmorResistance = OptimizationGoal(
            "Lowest resistance",
            { fit ->
                DamageType.entries.minOf { resistFactor(fit.defenses.armor.resonances[it].doubleValue) }
            },
            { canImproveArmorResists(it) },
            activeModulesInclusionChoice = true,
            rahInclusionChoice = true,
            defaultTempRange = ResistanceOptimizationDefaultTempRange
        )

        val ShieldResistanceFactor = OptimizationGoal(
            "Average resistance",
            { it.defenses.shield.resistFactor },
            { canImproveShieldResists(it) },
            activeModulesInclusionChoice = true,
            defaultTempRange = ResistanceOptimizationDefaultTempRange
        )

        val ArmorResistanceFactor = OptimizationGoal(
            "Average resistance",
            { it.defenses.armor.resistFactor },
            { canImproveArmorResists(it) },
            activeModulesInclusionChoice = true,
            rahInclusionChoice = true,
            defaultTempRange = ResistanceOptimizationDefaultTempRange
        )

        /**
         * The name is assembled from both flags; for example, useShieldEhp = false and
         * useLowestResistance = true give "Total EHP & lowest resistance".
         */
        fun ehpAndShieldResistance(originalFit: Fit, useLowestResistance: Boolean, useShieldEhp: Boolean): OptimizationGoal =
            ehpAndResistance(
                originalFit = originalFit,
                name = (if (useShieldEhp) "Shield EHP" else "Total EHP") + " & " + (if (useLowestResistance) "lowest" else "average") + " resistance",
                resistanceGoal = if (useLowestResistance) LowestShieldResistance else ShieldResistanceFactor,
                ehpGoal = if (useShieldEhp) ShieldEhp else TotalEhp
            )

        fun ehpAndArmorResistance(originalFit: Fit, useLowestResistance: Boolean, useArmorEhp: Boolean): OptimizationGoal =
            ehpAndResistance(
                originalFit = originalFit,
                name = (if (useArmorEhp) "Armor EHP" else "Total EHP") + " & " + (if (useLowestResistance) "lowest" else "average") + " resistance",
                resistanceGoal = if (useLowestResistance) LowestArmorResistance else ArmorResistanceFactor,
                ehpGoal = if (useArmorEhp) ArmorEhp else TotalEhp
            )

        /**
         * EHP is always goal1 and resistance goal2, so the balance text reads the ratio as
         * resistance weight relative to EHP. An infinite ratio, reached when the weight is 1, is
         * labelled "EHP only". A zero ratio, reached when the weight is 0, is labelled "Resistance
         * only".
         */
        private fun ehpAndResistance(
            originalFit: Fit,
            name: String,
            resistanceGoal: OptimizationGoal,
            ehpGoal: OptimizationGoal
        ): OptimizationGoal =
            dualOptimizationGoal(
                originalFit,
                name,
                ehpGoal, "EHP",
                resistanceGoal, "Resistance",
                { ratio ->
                    if (ratio.isInfinite()) {
                        "EHP only"
                    } else if (ratio == 0.0) {
                        "Resistance only"
                    } else {
                        // toInt truncates the logarithm to the number of digits minus one; for
                        // example, 45,000 EHP gives 4.
                        val ehpDigits = log10(ehpGoal.score(originalFit)).toInt()
                        // Rounds the original EHP down to a power of ten, so 45,000 gives 10,000
                        // and the text compares that round amount with ratio times it.
                        val ehpValue = 10.0.pow(ehpDigits)
                        ehpValue.asHitPoints(true) + " = " +
                                (ehpValue * ratio).toDecimalWithSignificantDigitsAtMost(2) + " of resistance factor"
                    }
                }
            )

        fun dualOptimizationGoal(
            originalFit: Fit,
            name: String,
            goal1: OptimizationGoal,
            goal1Label: String,
            goal2: OptimizationGoal,
            goal2Label: String,
            balanceText: (ratio: Double) -> String,
            defaultWeight: Double = 0.5
        ): OptimizationGoal {
            // Both scales come from originalFit once, when the goal is built; later changes to the
            // fit being optimized do not rescale the blend.
            val goal1Scale = goal1.score(originalFit)
            val goal2Scale = goal2.score(originalFit)
            // This state is read by score, extraUi and defaultTempRange on every call, so a slider
            // change alters all three without rebuilding the goal.
            val weight = mutableStateOf(defaultWeight)
            // Cross-scaling makes both terms equal on the original fit. For example, with 20,000
            // EHP and a resistance factor of 0.5, each term is 10,000, so neither goal dominates
            // just by magnitude.
            val score = { fit: Fit -> weightedAverage(
                goal1.score(fit) * goal2Scale,
                goal2.score(fit) * goal1Scale,
                weight.value
            ) }
            val filter1 = goal1.moduleFilter
            val filter2 = goal2.moduleFilter
            // If one filter is null the other is used as is. If both exist, a module passes when
            // either goal's filter accepts it.
            val moduleFilter: (context(EveData) (ModuleType) -> Boolean)? = when {
                filter1 == null -> filter2
                filter2 == null -> filter1
                else -> run<context(EveData) (ModuleType) -> Boolean> { { moduleType ->
                    filter1(moduleType) || filter2(moduleType)
                } }
            }
            // A blended goal offers each inclusion choice if either source goal offers it.
            val activeModules = goal1.activeModulesInclusionChoice || goal2.activeModulesInclusionChoice
            val rah = goal1.rahInclusionChoice || goal2.rahInclusionChoice
            // The ratio is goal2Scale·w / (goal1Scale·(1−w)); at the default weight of 0.5 it
            // reduces to goal2Scale / goal1Scale.
            val extraUi: @Composable (ColumnScope.() -> Unit) = {
                val balance = balanceText(goal2Scale * weight.value / (goal1Scale * (1-weight.value)))
                BiWeightSlider(weight, defaultWeight, goal1Label, goal2Label, balance, LocalEnabled.current)
            }
            // The range ends are blended the same way as the scores, each scaled by the other
            // goal's original score, so the range matches the magnitude of the blended score.
            val defaultTempRange = { fit: Fit ->
                val goal1Range = goal1.defaultTempRange(fit)
                val goal2Range = goal2.defaultTempRange(fit)
                val start = weightedAverage(
                    goal1Range.start * goal2Scale,
                    goal2Range.start * goal1Scale,
                    weight.value
                )
                val end = weightedAverage(
                    goal1Range.endInclusive * goal2Scale,
                    goal2Range.endInclusive * goal1Scale,
                    weight.value
                )
                start..end
            }
            // Passing defaultTempRange as a function selects the primary constructor, keeping the
            // range dependent on both the fit and the live weight.
            return OptimizationGoal(
                name,
                score,
                moduleFilter,
                activeModules,
                rah,
                extraUi,
                defaultTempRange
            )
        }
    }
}
