/*
 * Checks the effects that other fits and drones have on a fit: local and remote repairs,
 * electronic warfare from drones, command bursts, jam chance and the drone active limit. The local
 * newFit sets the Drones skill to 5 and every other skill to 0. It then activates the named
 * modules at indexes 0, 1 and onward. Remote effects are added, disabled and removed inside
 * engine.modify, and each test reads the target's live properties afterwards.
 */
package ixlavik.fitting

import eve.data.DamageType
import eve.data.EveData
import eve.data.SensorType
import eve.data.types.ShipType
import ixlavik.createFittingEngine
import ixlavik.fitting.items.Module
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RemoteEffectsTest {
    private val eveData = EveData.loadBundled()
    private val engine = createFittingEngine(eveData)
    private val caracal = eveData.shipType("Caracal")

    private fun newFit(shipType: ShipType = caracal, vararg activeModules: String): Fit = engine.modify {
        newFit(shipType, newSkillSet { if (it.name == "Drones") 5 else 0 }).also { fit ->
            activeModules.forEachIndexed { index, name -> setState(fitModule(fit, eveData.moduleType(name), index), Module.State.ACTIVE) }
        }
    }

    @Test
    fun repairsAndEwarFromRemoteEffects() {
        val fit = newFit(caracal, "Medium Shield Booster I")
        // The local repair rate is 90 / 3 = 30.
        assertEquals(90.0 / 3, fit.defenses.shield.hpRepairedLocally, 1e-9)
        // The EHP rate is that same 30 converted through the shield's toEhp.
        assertEquals(fit.defenses.shield.toEhp(30.0), fit.defenses.shield.ehpRepairedLocally, 1e-9)

        val logistics = newFit(caracal, "Medium Remote Armor Repairer I")
        val effect = engine.modify { addFriendlyEffect(fit, logistics) }
        // One logistics fit repairs armor at 240 / 6 = 40.
        assertEquals(240.0 / 6, fit.defenses.armor.hpRepairedRemotely, 1e-9)
        // A second ship of the same fit repairs as much again
        val second = engine.modify { addFriendlyEffect(fit, logistics) }
        // Adding the same fit again makes a separate effect whose repairs add up: 2 * 40 = 80.
        assertEquals(2 * 240.0 / 6, fit.defenses.armor.hpRepairedRemotely, 1e-9)
        engine.modify {
            setEnabled(effect, false)
            removeFriendlyEffect(fit, second)
        }
        // Disabling one effect and removing the other both stop their repairs, leaving zero.
        assertEquals(0.0, fit.defenses.armor.hpRepairedRemotely)

        // Standalone drones repair through an auxiliary fit
        engine.modify { addDroneEffect(fit, eveData.droneType("Light Armor Maintenance Bot I"), 2) }
        // Two bots at 20 / 5 = 4 each repair 8 in total.
        assertEquals(2 * 20.0 / 5, fit.defenses.armor.hpRepairedRemotely, 1e-9)
        // Drone effects are held apart from allExcludingAuxiliary, which still holds only the
        // first friendly effect.
        assertEquals(1, fit.remoteEffects.friendly.drone.size)
        assertTrue(fit.remoteEffects.friendly.allExcludingAuxiliary.single() === effect)

        // Hostile drones modify the fit once per drone, the second with a stacking penalty
        val scanResolution = fit.targeting.scanResolution.doubleValue
        engine.modify { addDroneEffect(fit, eveData.droneType("Hobgoblin SD-300"), 2) }
        // The first drone cuts scan resolution by 5% in full, and the second cuts it by 5% scaled
        // by exp(-(1/2.67)^2) ≈ 0.869.
        assertEquals(scanResolution * 0.95 * (1 - 0.05 * kotlin.math.exp(-(1 / 2.67) * (1 / 2.67))), fit.targeting.scanResolution.doubleValue, 1e-9)
        assertEquals(1, fit.remoteEffects.hostile.drone.size)
    }

    @Test
    fun commandBurstsBuffTheirOwnAndCommandedFits() {
        val booster = engine.modify {
            newFit(caracal).also { fit ->
                val burst = fitModule(fit, eveData.moduleType("Shield Command Burst I"), 0)
                setState(burst, Module.State.ACTIVE)
                setCharge(burst, eveData.chargeType("Shield Harmonizing Charge"))
            }
        }
        val fit = newFit()
        val resonance = fit.defenses.shield.resonances[DamageType.THERMAL]
        val unbuffed = resonance.doubleValue
        // The booster's own burst already multiplies its shield thermal resonance by 0.9.
        assertEquals(unbuffed * 0.9, booster.defenses.shield.resonances[DamageType.THERMAL].doubleValue, 1e-9)

        val effect = engine.modify { addCommandEffect(fit, booster) }
        // Buff 10 on the commanded fit holds -10, which scales thermal resonance by 1 - 0.10 =
        // 0.9.
        assertEquals(-10.0, fit.warfareBuffs.buffValue(10).doubleValue)
        assertEquals(unbuffed * 0.9, resonance.doubleValue, 1e-9)
        val burst = effect.affectingModules.single()
        // The burst's applied effect on that buff is tagged with the command effect as its
        // context.
        assertTrue(burst.appliedEffects.any { it.targetProperty === fit.warfareBuffs.buffValue(10) && it.contextEffect === effect })
        assertTrue(fit.warfareBuffs.appliedEffects.any { it.targetProperty === resonance && it.magnitude == -10.0 })

        // Disabling the command effect brings back the unbuffed thermal resonance.
        engine.modify { setEnabled(effect, false) }
        assertEquals(unbuffed, resonance.doubleValue, 1e-9)
    }

    @Test
    fun jamChanceRisesWithJammersAndFallsWithSensorStrength() {
        val jammer = engine.modify { newFit(caracal).also { addDroneGroup(it, eveData.droneType("Hornet EC-300"), 1) } }
        val drones = jammer.drones.all
        val chance = jamChance(SensorType.GRAVIMETRIC, 10.0, droneGroups = drones)
        // One Hornet EC against gravimetric strength 10 jams with a chance of 0.1.
        assertEquals(0.1, chance, 1e-9)
        // Doubling the sensor strength to 20 lowers the chance.
        assertTrue(jamChance(SensorType.GRAVIMETRIC, 20.0, droneGroups = drones) < chance)
        engine.modify { setSize(drones.single(), 3) }
        // Three drones jam independently: 1 - 0.9^3 = 0.271.
        assertEquals(1 - 0.9 * 0.9 * 0.9, jamChance(SensorType.GRAVIMETRIC, 10.0, droneGroups = drones), 1e-9)
        // Against a fit, its own sensor type and strength count
        val target = newFit()
        // The same formula, using the target fit's own sensor strength for each drone.
        assertEquals(1 - (1 - 1.0 / target.targeting.sensors.strength.doubleValue).let { it * it * it }, jamChance(target, droneGroups = drones), 1e-9)
    }

    @Test
    fun dronesBeyondTheActiveLimitAreNotActive() {
        val vexor = eveData.shipType("Vexor")
        val hobgoblin = eveData.droneType("Hobgoblin I")
        val fit = newFit(vexor)
        val (active, extra) = engine.modify {
            // The group of five is made active only if canMakeActive allows it, after which the
            // extra group cannot be made active.
            val active = addDroneGroup(fit, hobgoblin, 5).also { setActive(it, it.canMakeActive()) }
            active to addDroneGroup(fit, hobgoblin, 1)
        }
        assertTrue(active.active)
        assertFalse(extra.canMakeActive())

        // Only active drones deal the damage a fit receives from them
        val target = newFit()
        engine.modify { addDamageEffect(target, 2, fit) }
        // The fit's five active drones at 19 each, with the count 2 passed to addDamageEffect,
        // give 2 * 5 * 19 / 4 = 47.5 thermal damage.
        assertEquals(2 * 5 * 19.0 / 4, target.incomingDamage.pattern[DamageType.THERMAL], 1e-9)
        engine.modify { setActive(active, false) }
        // Deactivating the five frees the limit for the extra group, and with no active drones the
        // incoming pattern becomes empty.
        assertTrue(extra.canMakeActive())
        assertTrue(target.incomingDamage.pattern.isNone)
    }
}
