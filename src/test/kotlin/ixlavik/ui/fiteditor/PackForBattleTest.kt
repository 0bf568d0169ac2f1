/*
 * Tests the pack-for-battle helpers without any UI: packForBattleItems works out how many of each
 * item to carry for a battle duration, CargoPacking puts them into the cargohold, and
 * ChargesLoading loads charges into modules. Both edits are applied and taken back with perform
 * and revert inside engine.modify, and the tests check that revert restores exactly the state
 * before perform.
 */
package ixlavik.ui.fiteditor

import eve.data.EveData
import eve.data.EveItemType
import eve.data.typeid.isTech1Item
import ixlavik.createFittingEngine
import ixlavik.fitting.Fit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes

class PackForBattleTest {
    private val eveData = EveData.loadBundled()
    private val engine = createFittingEngine(eveData)

    /** A Caracal with two empty light missile launchers and a cap booster. */
    private fun newFit(): Fit = engine.modify {
        newFit(eveData.shipType("Caracal")).also {
            fitModule(it, eveData.moduleType("Light Missile Launcher II"), 0)
            fitModule(it, eveData.moduleType("Light Missile Launcher II"), 1)
            fitModule(it, eveData.moduleType("Medium Capacitor Booster II"), 0)
            fitModule(it, eveData.moduleType("Warp Scrambler II"), 1)
        }
    }

    @Test
    fun packsAmmoAndCapBoostersForTheBattleDuration() {
        val fit = newFit()
        // Joins two filters into one: items that are ammo and also tech 1.
        val tech1Ammo = { data: EveData, item: EveItemType -> itemIsAmmo(data, item) && isTech1Item(data, item) }
        val filters = listOf(tech1Ammo, ::itemIsCapBooster)
        // The same fit packed for 10 and for 20 minutes, each turned into a map from item type to
        // amount.
        val short = packForBattleItems(fit, 10.minutes, filters).toMap()
        val long = packForBattleItems(fit, 20.minutes, filters).toMap()

        val missile = eveData.chargeType("Scourge Light Missile")
        // last() picks the final charge listed for the booster; the test only needs it to be one
        // of its charges.
        val capBooster = eveData.chargesForModule(eveData.moduleType("Medium Capacitor Booster II")).last()
        assertTrue(short.getValue(missile) > 0 && short.getValue(capBooster) > 0)
        // A longer battle must raise both amounts, though not necessarily double them.
        assertTrue(long.getValue(missile) > short.getValue(missile) && long.getValue(capBooster) > short.getValue(capBooster))
        // Unticked categories: tech 2 missiles and scripts are not packed
        assertTrue(short.keys.all { tech1Ammo(eveData, it) || itemIsCapBooster(eveData, it) })
        assertTrue(eveData.chargeType("Scourge Fury Light Missile") !in short)

        val packing = CargoPacking(fit, short.toList())
        engine.modify { packing.perform(this) }
        // Packing puts exactly the computed amounts into the cargohold.
        assertEquals(short, fit.cargohold.contents.associate { it.type to it.amount })
        engine.modify { packing.revert(this) }
        assertTrue(fit.cargohold.contents.isEmpty())
    }

    @Test
    fun loadChargesFillsOnlyEmptyChargeSlots() {
        val fit = newFit()
        val missile = eveData.chargeType("Scourge Light Missile")
        // Slot 1 gets its charge before loading, so loading must leave it as it is.
        engine.modify { setCharge(fit.modules.inSlot(eve.data.ModuleSlotType.HIGH, 1)!!, missile) }
        val launcher = fit.modules.inSlot(eve.data.ModuleSlotType.HIGH, 0)!!
        val booster = fit.modules.inSlot(eve.data.ModuleSlotType.MEDIUM, 0)!!

        // The lambda chooses the charge for each module type, here the last one listed for it.
        val loading = ChargesLoading(fit) { eveData.chargesForModule(it).last() }
        engine.modify { loading.perform(this) }
        assertEquals(eveData.chargesForModule(launcher.type).last(), launcher.loadedCharge?.type)
        assertEquals(eveData.chargesForModule(booster.type).last(), booster.loadedCharge?.type)
        assertEquals(missile, fit.modules.inSlot(eve.data.ModuleSlotType.HIGH, 1)?.loadedCharge?.type)

        engine.modify { loading.revert(this) }
        // Revert empties only the slot it filled, while slot 1 keeps its own missile.
        assertEquals(null, launcher.loadedCharge)
        assertEquals(missile, fit.modules.inSlot(eve.data.ModuleSlotType.HIGH, 1)?.loadedCharge?.type)
    }
}
