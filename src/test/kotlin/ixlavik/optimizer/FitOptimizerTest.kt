/*
 * Checks the fit optimizer at three levels: the EveData filters that say which defense layer a
 * module can raise, the optimizeFit search on its own, and the Optimize Fit action in the editor.
 * The search test builds an OptimizationConfig from slot permissions, a price table and a limit.
 * It runs a seeded search that must leave the fit untouched, then applies the returned modules
 * through one UndoRedoAction so that a single undo restores the fit. The UI test starts a search
 * from the Fit Actions menu, stops it partway, and expects the best fit found to be applied and
 * then undone with Cmd+Z.
 */
package ixlavik.optimizer

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import eve.data.EveData
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.typeid.isTech2Item
import eve.data.types.ModuleType
import ixlavik.EveItemPrices
import ixlavik.TestTags
import ixlavik.createFittingEngine
import ixlavik.fitting.FittingEngine
import ixlavik.ui.fiteditor.FitEditorTestBase
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue
import kotlinx.coroutines.runBlocking
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class FitOptimizerTest : FitEditorTestBase() {
    private val eveData = EveData.loadBundled()
    private val engine = createFittingEngine(eveData)

    @Test
    fun moduleFiltersTellWhichLayerAModuleImproves() = with(eveData) {
        val extender = moduleType("Medium Shield Extender II")
        val plate = moduleType("400mm Steel Plates II")
        // The shield extender counts as an EHP and shield EHP improver but not as an armor one.
        assertTrue(canImproveEhp(extender) && canImproveShieldEhp(extender) && !canImproveArmorEhp(extender))
        // Plates raise armor EHP without raising armor resists, which the Damage Control does.
        assertTrue(canImproveArmorEhp(plate) && !canImproveArmorResists(plate))
        assertTrue(canImproveArmorResists(moduleType("Damage Control II")))
        assertFalse(canImproveEhp(moduleType("Warp Scrambler II")))
    }

    @Test
    fun totalEhpSearchStaysInAllowedSlotsAndPriceLimitAndUndoesInOneStep() = runBlocking {
        val caracal = eveData.shipType("Caracal")
        val scrambler = eveData.moduleType("Warp Scrambler II")
        val fit = engine.modify { newFit(caracal).also { fitModule(it, scrambler, 0) } }
        // One ModuleSlot for each low slot the Caracal's fitting reports; these and the
        // scrambler's medium slot are the only slots the search may change.
        val lowSlots = (0 until fit.fitting.slots[ModuleSlotType.LOW]).map { ModuleSlot(ModuleSlotType.LOW, it) }
        val scramblerSlot = ModuleSlot(ModuleSlotType.MEDIUM, 0)
        // Ship 10M, tech 2 modules 5M, others 1M; 23M leaves 8M for the low slots
        val price = { type: ModuleType -> if (eveData.isTech2Item(type)) 5e6 else 1e6 }
        val prices = EveItemPrices(eveData.moduleTypes.associate { it.itemId to price(it) } + (caracal.itemId to 10e6), emptyMap()) {}
        val goal = OptimizationGoal.TotalEhp
        val config = OptimizationConfig(
            score = goal,
            fittableModules = eveData.moduleTypes,
            fittableNewModules = eveData.moduleTypes.filter { with(eveData) { canImproveEhp(it) } },
            allowedSlotChanges = lowSlots.map { it to AllowedSlotChange.AnyModule } + (scramblerSlot to AllowedSlotChange.SameGroup),
            pricesAndLimit = prices to 23e6,
        )
        val initialEhp = fit.defenses.ehp

        // Random(1) fixes the seed so the 300 iterations follow the same path on every run.
        val result = optimizeFit(fit, config, goal.defaultTempRange(fit), iterations = 300, random = Random(1))
        // optimizeFit returns its choice in result instead of fitting it, so the fit's EHP is
        // unchanged.
        assertEquals(initialEhp, fit.defenses.ehp, "the search leaves the fit as it was")
        assertTrue(result.isImprovement)
        // result.modules is keyed by exactly the allowed slots.
        assertEquals(lowSlots.toSet() + scramblerSlot, result.modules.keys)
        assertEquals(scrambler.group, result.modules[scramblerSlot]?.group, "same group only")
        // 13M is the 23M limit minus the 10M hull; the sum includes the scrambler slot, where a
        // tech 2 module would take 5M of it.
        assertTrue(result.modules.values.filterNotNull().sumOf(price) <= 13e6)

        val replacement = ModulesReplacement(fit, result.modules)
        val queue = UndoRedoQueue { engine }
        // Wrapping perform and revert of the same ModulesReplacement in one action makes the whole
        // change a single undo step.
        queue.performAndAppend(object : UndoRedoAction<FittingEngine> {
            override suspend fun perform(ctx: FittingEngine) = ctx.modify { replacement.perform(this) }
            override suspend fun revert(ctx: FittingEngine) = ctx.modify { replacement.revert(this) }
        })
        assertEquals(result.score, fit.defenses.ehp, 1e-6)
        assertTrue(fit.fitting.problems.isEmpty())
        assertEquals(result.modules[scramblerSlot], fit.modules.inSlot(scramblerSlot)?.type)
        // Outside the low rack, no slot past the first is filled, so nothing was placed beyond the
        // allowed slots.
        assertTrue(ModuleSlotType.entries.all { slotType ->
            (slotType == ModuleSlotType.LOW) || fit.modules.slotsInRack(slotType).drop(1).all { it == null }
        })

        queue.undo()
        assertEquals(initialEhp, fit.defenses.ehp, 1e-6)
        assertTrue(lowSlots.all { fit.modules.inSlot(it) == null })
        assertEquals(scrambler, fit.modules.inSlot(scramblerSlot)?.type)
    }

    @Test
    fun optimizeFitActionAppliesTheBetterFitAfterItsDialogClosesAndUndoes() {
        val fit = newFit()
        val initialEhp = fit.defenses.ehp
        editor(fit) {
            onNodeWithContentDescription("Fit Actions").performClick()
            onNodeWithText("Optimize Fit…").performClick()
            onNodeWithText("Optimize").performClick()
            // The progress shows after the dialog has closed; stopping applies the best fit found so far
            val percent = {
                onAllNodesWithText("Optimizing…", substring = true).fetchSemanticsNodes().firstOrNull()
                    ?.config?.get(SemanticsProperties.Text)?.first()?.text?.filter(Char::isDigit)?.toInt() ?: 0
            }
            // Cancel is pressed only after the search has reported some progress.
            waitUntil(timeoutMillis = 30_000) { percent() >= 10 }
            onNodeWithText("Cancel").performClick()
            // A search that misses the stop still ends within the test's time
            waitUntil(timeoutMillis = 45_000) { fit.defenses.ehp > initialEhp }
            // Cmd+Z on a low slot row undoes the applied optimization in one step, leaving a fit
            // with no modules.
            keys(TestTags.FitEditor.moduleRow(ModuleSlotType.LOW, 0), listOf(Key.Z), withCommand = true)
            assertEquals(initialEhp, fit.defenses.ehp, 1e-6)
            assertTrue(fit.modules.all.isEmpty())
        }
    }
}
