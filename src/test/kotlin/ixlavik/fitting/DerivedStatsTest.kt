/*
 * Checks stats the fitting engine derives from a fit. These are effective hit points under an
 * incoming damage pattern, capacitor stability with the fit's own and a hostile fit's
 * neutralizers, an adaptive armor hardener, and the capacitor recharge curve. Every change goes
 * through engine.modify, and the tests read live properties of the same fit objects afterwards. A
 * property captured before a change therefore shows the new value when read again.
 */
package ixlavik.fitting

import eve.data.DamageType
import eve.data.EveData
import ixlavik.createFittingEngine
import ixlavik.fitting.items.Module
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class DerivedStatsTest {
    private val eveData = EveData.loadBundled()
    private val engine = createFittingEngine(eveData)
    private val caracal = eveData.shipType("Caracal")
    private val neutralizer = eveData.moduleType("Small Energy Neutralizer I")

    private fun newFit(): Fit = engine.modify { newFit(caracal) }

    /** A fit with active neutralizers in its first high slots. */
    private fun neutralizingFit(count: Int): Fit = engine.modify {
        // Neutralizers go into high slots 0 to count - 1, and each one is set active.
        newFit(caracal).also { fit -> repeat(count) { setState(fitModule(fit, neutralizer, it), Module.State.ACTIVE) } }
    }

    @Test
    fun ehpFollowsTheIncomingDamagePattern() {
        val fit = newFit()
        val shield = fit.defenses.shield
        // The average resonance over the four damage types; with no damage pattern, EHP is HP
        // divided by this average.
        val uniformFactor = DamageType.entries.sumOf { shield.resonances[it].doubleValue } / 4
        assertEquals(shield.hp.doubleValue / uniformFactor, shield.ehp, 1e-6)

        // All EM: the shield's EM resonance is 1, so its EHP is its HP
        val effect = engine.modify { addDamageEffect(fit, DamageType.EM, 100.0) }
        assertEquals(100.0, fit.incomingDamage.pattern[DamageType.EM])
        assertEquals(shield.hp.doubleValue, shield.ehp, 1e-6)
        val armor = fit.defenses.armor
        assertEquals(armor.hp.doubleValue / armor.resonances[DamageType.EM].doubleValue, armor.ehp, 1e-6)
        // The fit's total EHP is the plain sum of its three layers.
        assertEquals(fit.defenses.shield.ehp + fit.defenses.armor.ehp + fit.defenses.structure.ehp, fit.defenses.ehp, 1e-6)

        // Disabling the effect, without removing it, must bring back the uniform EHP.
        engine.modify { setEnabled(effect, false) }
        assertEquals(shield.hp.doubleValue / uniformFactor, shield.ehp, 1e-6)
    }

    @Test
    fun capacitorStabilityWithOwnAndHostileNeutralizers() {
        val fit = neutralizingFit(1)
        val stable = assertIs<CapacitorStability.Stable>(fit.capacitor.stability)
        assertTrue(stable.minCapacityRelative in 0.5..1.0, "${stable.minCapacityRelative}")
        // The drain is a per-cycle amount over a cycle time: 30 / 12 = 2.5 for one neutralizer.
        assertEquals(30.0 / 12, stable.capDrain, 1e-9)

        // Five neutralizers use more than the capacitor's peak recharge rate
        assertIs<CapacitorStability.Unstable>(neutralizingFit(5).capacitor.stability)

        // A hostile fit's neutralizers drain the target's capacitor until it runs dry
        val attacker = neutralizingFit(5)
        val effect = engine.modify { addHostileEffect(fit, attacker) }
        // All five of the attacker's neutralizers count as modules affecting the target.
        assertEquals(5, effect.affectingModules.size)
        val unstable = assertIs<CapacitorStability.Unstable>(fit.capacitor.stability)
        assertTrue(unstable.timeUntilDepleted > 0)
        // The target's own 2.5 plus five hostile neutralizers at 36 / 12 = 3 each gives 17.5.
        assertEquals(30.0 / 12 + 5 * 36.0 / 12, unstable.capDrain, 1e-9)

        engine.modify { setEnabled(effect, false) }
        assertIs<CapacitorStability.Stable>(fit.capacitor.stability)
        // Enabled again so the removal below has a live effect to drop.
        engine.modify { setEnabled(effect, true) }

        // Removing the attacker drops its effect and reports the fit it affected
        val affected = engine.modify { remove(attacker) }
        // remove returns the fits whose remote effects it dropped; here that is only the target.
        assertEquals(listOf(fit), affected.toList())
        assertTrue(fit.remoteEffects.hostile.allExcludingAuxiliary.isEmpty())
        assertIs<CapacitorStability.Stable>(fit.capacitor.stability)
    }

    @Test
    fun adaptiveHardenerShiftsResistanceTowardsIncomingDamage() {
        val fit = engine.modify { newFit(eveData.shipType("Thorax")).also { addDamageEffect(it, DamageType.EM, 100.0) } }
        val hardener = engine.modify {
            fitModule(fit, eveData.moduleType("Reactive Armor Hardener"), 0).also {
                setState(it, Module.State.ACTIVE)
                // Zero adaptation cycles keeps the hardener at its unadapted resonances, which are
                // captured next.
                it.setAdaptationCycles(this, AdaptationCycles.Number(0))
            }
        }
        // em and thermal are live properties, so reading them again after the change below shows
        // the new values.
        val em = fit.defenses.armor.resonances[DamageType.EM]
        val thermal = fit.defenses.armor.resonances[DamageType.THERMAL]
        val (unadaptedEm, unadaptedThermal) = em.doubleValue to thermal.doubleValue
        engine.modify { hardener.setAdaptationCycles(this, AdaptationCycles.Maximum) }
        // Under all-EM damage, full adaptation lowers EM resonance, giving more EM resistance, and
        // raises thermal resonance.
        assertTrue(em.doubleValue < unadaptedEm && thermal.doubleValue > unadaptedThermal)
    }

    @Test
    fun regenerationCurvePeaksAtAQuarter() {
        // For these arguments the peak rate is 25, while the rates at levels 100 and 500 of 1000
        // fall below it. A level of 1000, equal to the capacity, recharges at zero.
        val peak = maxRechargeRate(1000.0, 100_000.0)
        assertEquals(25.0, peak, 1e-9)
        assertTrue(rechargeRate(100.0, 1000.0, 100_000.0) < peak && rechargeRate(500.0, 1000.0, 100_000.0) < peak)
        assertEquals(0.0, rechargeRate(1000.0, 1000.0, 100_000.0))
    }
}
