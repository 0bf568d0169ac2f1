/*
 * Exercises fit editor sections beyond the module racks: implants, boosters and their side
 * effects, subsystems, tactical modes, and friendly and hostile remote effects. It also covers
 * incoming damage, environments, weapon grouping, hardpoint checks and spool-up. Each step types
 * an item name into an empty row or sends keys to a row found by its test tag, then reads the
 * result from the fit model. Space toggles an item, arrows step a choice, Minus and Delete change
 * amounts, and Cmd+Z undoes edits.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import eve.data.DamageType
import eve.data.ModuleSlotType
import eve.data.types.SubsystemType
import ixlavik.TestTags
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Module
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class FitEditorSectionsTest : FitEditorTestBase() {

    @Test
    fun implantAndBoosterFittedAndToggled() {
        val fit = newFit()
        editor(fit) {
            typeInto(TestTags.FitEditor.moduleRow(ModuleSlotType.MEDIUM, 0), "Medium Shield Booster I")
            typeInto(TestTags.FitEditor.emptyRow("implant"), "Zainou 'Gnome' Shield Management SM-705")
            assertEquals("Zainou 'Gnome' Shield Management SM-705", fit.implants.fitted.single().type.name)
            keys(TestTags.FitEditor.implantRow(0), listOf(Key.Spacebar))
            assertEquals(false, fit.implants.fitted.single().enabled)

            typeInto(TestTags.FitEditor.emptyRow("booster"), "Standard Blue Pill Booster")
            keys(TestTags.FitEditor.boosterRow(0), listOf(Key.Spacebar))
            assertEquals(false, fit.boosters.fitted.single().enabled)
            // Cmd+Z reverses the Space toggle, re-enabling the booster.
            keys(TestTags.FitEditor.boosterRow(0), listOf(Key.Z), withCommand = true)
            assertEquals(true, fit.boosters.fitted.single().enabled)
            // Some text in the booster row contains a percent sign.
            onNode(hasAnyAncestor(hasTestTag(TestTags.FitEditor.boosterRow(0))) and hasText("%", substring = true)).assertExists()

            val booster = fit.boosters.fitted.single()
            val sideEffect = booster.type.sideEffects.first()
            onNodeWithTag(TestTags.FitEditor.boosterRow(0)).performMouseInput { rightClick() }
            // Picking the penalized attribute's name in the row's context menu turns that side
            // effect on.
            onNodeWithText(sideEffect.penalizedAttribute.displayName).performClick()
            // waitForIdle lets the click reach the fit model before the model is read.
            waitForIdle()
            assertTrue(booster.isSideEffectActive(sideEffect))
            keys(TestTags.FitEditor.boosterRow(0), listOf(Key.Z), withCommand = true)
            assertEquals(false, booster.isSideEffectActive(sideEffect))
        }
    }

    @Test
    fun subsystemAndTacticalModeSteppedWithArrows() {
        val tengu = newFit("Tengu")
        editor(tengu) {
            val core = tengu.subsystemByKind!![SubsystemType.Kind.CORE]!!.type
            // The right arrow steps the core subsystem to another type.
            keys(TestTags.FitEditor.subsystemRow(SubsystemType.Kind.CORE), listOf(Key.DirectionRight))
            assertNotEquals(core, tengu.subsystemByKind!![SubsystemType.Kind.CORE]!!.type)
        }
        val jackdaw = newFit("Jackdaw")
        editor(jackdaw) {
            val mode = jackdaw.tacticalMode!!.type
            keys("tactical-mode-row", listOf(Key.DirectionRight))
            assertNotEquals(mode, jackdaw.tacticalMode!!.type)
            onNode(hasAnyAncestor(hasTestTag("tactical-mode-row")) and hasText("%", substring = true)).assertExists()
        }
    }

    @Test
    fun remoteEffectsIncomingDamageAndEnvironment() {
        val fit = newFit()
        // Adds a Vexor fit that the friendly and hostile rows then pick as a remote source.
        newFit("Vexor")
        editor(fit) {
            typeInto("friendly-effects-row-empty", "Test Vexor")
            assertEquals("Vexor", fit.remoteEffects.friendly.allExcludingAuxiliary.single().source.ship.type.name)
            typeInto("hostile-effects-row-empty", "Test Vexor")
            assertEquals(1, fit.remoteEffects.hostile.allExcludingAuxiliary.size)
            // A module typed into the hostile row becomes a hostile module effect, separate from
            // the fit effect above.
            typeInto("hostile-effects-row-empty", "Stasis Webifier I")
            assertEquals("Stasis Webifier I", fit.remoteEffects.hostile.module.single().module.type.name)
            val web = fit.remoteEffects.hostile.module.single().module
            keys("hostile-effects-module-0", listOf(Key.Spacebar))
            // Space takes the active web down to online; Cmd+Z brings it back to active.
            assertEquals(Module.State.ONLINE, web.state)
            keys("hostile-effects-module-0", listOf(Key.Z), withCommand = true)
            assertEquals(Module.State.ACTIVE, web.state)
            typeInto(TestTags.FitEditor.emptyRow("environment"), "Pulsar Effect Beacon Class 1")
            assertEquals("Pulsar Effect Beacon Class 1", fit.environments.single().type.name)
        }
    }

    @Test
    fun incomingDamageAmountsToggledExactAndUndone() {
        val fit = newFit()
        editor(fit) {
            typeInto("incoming-damage-row-empty", "5x Hobgoblin I")
            val thermal = fit.incomingDamage.pattern[DamageType.THERMAL]
            // Minus lowers the count from 5 to 4, scaling each damage type by 4/5: a thermal 100
            // would become 80.
            keys("incoming-damage-row-0", listOf(Key.Minus))
            assertEquals(thermal * 4 / 5, fit.incomingDamage.pattern[DamageType.THERMAL], 1e-9)
            // Space disables the row, so the pattern totals 0.
            keys("incoming-damage-row-0", listOf(Key.Spacebar))
            assertEquals(0.0, fit.incomingDamage.pattern.totalDamage)

            typeInto("incoming-damage-row-empty", "100x Explosive")
            // Only the new 100 explosive counts, since the first row is still disabled.
            assertEquals(listOf(0.0, 0.0, 0.0, 100.0), DamageType.entries.map { fit.incomingDamage.pattern[it] })
            // Undoing twice, first the explosive row and then the toggle, brings the first row
            // back at its reduced 4/5 amount.
            keys("incoming-damage-row-1", listOf(Key.Z), withCommand = true)
            keys("incoming-damage-row-0", listOf(Key.Z), withCommand = true)
            assertEquals(thermal * 4 / 5, fit.incomingDamage.pattern[DamageType.THERMAL], 1e-9)
            // Delete removes the row, leaving no incoming damage effects.
            keys("incoming-damage-row-0", listOf(Key.Delete))
            assertTrue(fit.incomingDamage.effects.isEmpty())
        }
    }

    @Test
    fun weaponsUngroupedAndUnfittableModuleRefused() {
        val fit = newFit()
        val highSlot0 = TestTags.FitEditor.moduleRow(ModuleSlotType.HIGH, 0)
        editor(fit) {
            // Cmd+G toggles weapon grouping for this row before fitting, so exactly one launcher
            // is expected.
            keys(highSlot0, listOf(Key.G), withCommand = true)
            typeInto(highSlot0, "Light Missile Launcher I")
            assertEquals(1, fit.modules.all.size)

            // The Caracal has no turret hardpoints
            typeInto(TestTags.FitEditor.moduleRow(ModuleSlotType.HIGH, 1), "250mm Railgun I")
            assertTrue(fit.modules.all.none { it.type.name == "250mm Railgun I" })
            // The refusal is reported through a snackbar.
            waitUntil { snackbarMessage != null }
        }
        val damavik = newFit("Damavik")
        editor(damavik) {
            typeInto(highSlot0, "Light Entropic Disintegrator I")
            // Clicking the spool-up text opens its choices, from which 0 cycles is picked.
            onNodeWithText("cycles", substring = true).performClick()
            onNodeWithText("0 cycles").performClick()
            assertEquals(SpoolupCycles.Number(0.0), damavik.modules.all.single().spoolupCycles)
            // Cmd+Z sent to a different row still undoes the spool-up change, back to Maximum.
            keys(TestTags.FitEditor.moduleRow(ModuleSlotType.MEDIUM, 0), listOf(Key.Z), withCommand = true)
            assertEquals(SpoolupCycles.Maximum, damavik.modules.all.single().spoolupCycles)
        }
    }
}
