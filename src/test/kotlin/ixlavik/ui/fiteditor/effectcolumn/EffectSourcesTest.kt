/*
 * Checks the text the effect column shows for an item against values worked out from the fit
 * itself, so most expectations follow from the fit rather than fixed game numbers. Each item is
 * fitted through engine.modify, then an info wrapper or displayedModuleEffect or
 * displayedDroneEffect formats its effect, and that text is compared with the same formatter
 * applied to the change seen in the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.asDps
import eve.data.asHitPoints
import eve.data.fractionAsPercentageWithTenthsIfBelow
import ixlavik.createFittingEngine
import ixlavik.fitting.damagePerSecondByType
import ixlavik.fitting.items.Module
import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertEquals

class EffectSourcesTest {
    private val eveData = EveData.loadBundled()
    private val engine = createFittingEngine(eveData)
    private val caracal = eveData.shipType("Caracal")

    @Test
    fun cellShowsTheChangeTheItemMakesToTheFit() {
        val fit = engine.modify { newFit(caracal) }
        // Baselines are read before the implant and the extender are fitted; later reads include
        // both.
        val capacity = fit.capacitor.capacity.doubleValue
        val shieldHp = fit.defenses.shield.hp.doubleValue
        val implant = engine.modify { fitImplant(fit, eveData.implantTypes.getOrNull("Inherent Implants 'Squire' Capacitor Management EM-805")!!) }
        val extender = engine.modify { fitModule(fit, eveData.moduleType("Medium Shield Extender II"), 0) }

        val capacityText = SelfFitAffectingItemInfo(implant).withoutMainSource(CommonEffectSources.CAPACITOR_CAPACITY)?.text
        // Relative change, after over before minus one: for example 1050 over 1000 gives 0.05.
        val capacityChange = fit.capacitor.capacity.doubleValue / capacity - 1
        assertEquals(fractionAsPercentageWithTenthsIfBelow(capacityChange, 10, true), capacityText)

        val shieldText = ModuleInfo(fit, extender).withoutMainSource(CommonEffectSources.SHIELD_HP)?.text
        // The shield row shows the HP the extender added, formatted as hitpoints.
        assertEquals(asHitPoints(fit.defenses.shield.hp.doubleValue - shieldHp, false, false, true), shieldText)

        // The implant touches no turret, so its turret damage row is missing
        val turretText = SelfFitAffectingItemInfo(implant).withoutMainSource("none", CommonEffectSources.turretDamage("small hybrid weapon"))?.text
        assertEquals("N/A", turretText)
    }

    @Test
    fun moduleAndDroneCellsShowWhatTheyDoInTheFit() {
        val fit = engine.modify { newFit(eveData.shipType("Raven")) }
        val launcher = engine.modify {
            fitModule(fit, eveData.moduleType("Light Missile Launcher II"), 0).also {
                setCharge(it, eveData.chargeType("Scourge Light Missile"))
                setState(it, Module.State.ACTIVE)
            }
        }
        val hardener = engine.modify { fitModule(fit, eveData.moduleType("EM Shield Hardener II"), 0).also { setState(it, Module.State.ACTIVE) } }
        val drones = engine.modify { addDroneGroup(fit, eveData.droneType("Hobgoblin II"), 5) }

        // A row of 2 launchers shows their damage per second together
        val launcherDps = launcher.damagePerSecondByType().values.sum()
        // The row count multiplies one launcher's damage per second, formatted once.
        assertEquals((2 * launcherDps).asDps(true), displayedModuleEffect(launcher, 2)?.text)
        // The hardener lowers the EM resonance by 55%, shown as the resistance it adds
        assertEquals("+55%", displayedModuleEffect(hardener, 1)?.text)
        // The drone cell shows the whole group's damage per second.
        assertEquals(drones.dps!!.asDps(true), displayedDroneEffect(drones)?.text)
    }

    @Test
    fun remoteModuleCellShowsWhatItDoesToTheTargetFitWhileActive() {
        val fit = engine.modify { newFit(caracal) }
        val scanResolution = fit.targeting.scanResolution.doubleValue
        val booster = engine.modify { addModuleEffect(fit, eveData.moduleType("Remote Sensor Booster II")) }!!

        // As a percentage: for example a rise from 100 to 125 gives 25, shown as "+25%".
        val change = (fit.targeting.scanResolution.doubleValue / scanResolution - 1) * 100
        assertEquals("+${change.roundToInt()}%", displayedModuleEffect(booster.module, 1, booster.remoteEffect)?.text)
        engine.modify { setState(booster.module, Module.State.ONLINE) }
        // Once the module is only online, its remote effect has nothing to show and the cell is
        // null.
        assertEquals(null, displayedModuleEffect(booster.module, 1, booster.remoteEffect))
    }
}
