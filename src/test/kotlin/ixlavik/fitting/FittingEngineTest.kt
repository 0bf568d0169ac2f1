/*
 * Checks the core rules of the fitting engine: module fitting and states, skill scaling, and how
 * attribute operations combine. It also covers stacking penalties, fitting problems, the
 * reversibility of each editing operation, and whether modify is atomic and visible to snapshot
 * observers. Every test builds Caracal fits inside engine.modify and reads derived values back
 * from the live fit. The helpers newFit, structureEm and fingerprint condense what the assertions
 * compare.
 */
package ixlavik.fitting

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import eve.data.Attribute
import eve.data.AttributeModifier.Operation
import eve.data.DamageType
import eve.data.EveData
import eve.data.ModuleSlotType
import ixlavik.createFittingEngine
import ixlavik.fitting.items.Module
import kotlin.math.exp
import kotlin.math.pow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FittingEngineTest {
    private val eveData = EveData.loadBundled()
    private val engine = createFittingEngine(eveData)
    private val caracal = eveData.shipType("Caracal")
    private val damageControl = eveData.moduleType("Damage Control I")
    private val neutralizer = eveData.moduleType("Small Energy Neutralizer I")
    private val capBooster = eveData.moduleType("Small Capacitor Booster I")
    private val capBoosterCharge = eveData.chargeType("Cap Booster 100")
    private val cpuManagement = eveData.skillTypes.single { it.name == "CPU Management" }

    /**
     * The skill-set lambda gives the same level to every skill, so newFit(0) is the unskilled
     * baseline.
     */
    private fun newFit(level: Int = 0): Fit = engine.modify { newFit(caracal, newSkillSet { level }) }

    /**
     * Structure EM resonance is the value the damage control's active effect multiplies, so it
     * serves as a probe for whether that effect applies.
     */
    private val Fit.structureEm get() = defenses.structure.resonances[DamageType.EM].value

    @Test
    fun fittingAndRemovingAModuleChangesAndRestoresTheShip() {
        val fit = newFit()
        val resonance = fit.structureEm
        val module = engine.modify { fitModule(fit, damageControl, 0).also { setState(it, Module.State.ACTIVE) } }
        assertEquals(30.0, fit.fitting.cpu.used)
        assertEquals(1.0, fit.fitting.power.used)
        // The active damage control multiplies structure EM resonance by 0.7; for example, 1.0
        // becomes 0.7.
        assertEquals(resonance * 0.7, fit.structureEm, 1e-9)
        // Finds the one applied effect whose target is that exact property object, compared by
        // identity.
        val effect = module.appliedEffects.single { it.targetProperty === fit.defenses.structure.resonances[DamageType.EM] }
        assertEquals(Operation.PRE_MULTIPLY, effect.operation)
        assertEquals(0.7, effect.magnitude)

        // Removing by rack and slot must undo the CPU use, restore the resonance and clear the
        // module's applied effects.
        engine.modify { removeModule(fit, ModuleSlotType.LOW, 0) }
        assertEquals(0.0, fit.fitting.cpu.used)
        assertEquals(resonance, fit.structureEm)
        assertTrue(module.appliedEffects.isEmpty())
    }

    @Test
    fun moduleEffectsApplyOnlyInTheirStates() {
        val fit = newFit()
        val resonance = fit.structureEm
        // Fitted without a state call, because the loop below sets both state and enabled for
        // every case.
        val module = engine.modify { fitModule(fit, damageControl, 0) }
        // (state, enabled) to (CPU used, whether the active effect applies)
        val cases = listOf(
            Triple(Module.State.OFFLINE, true, 0.0 to false),
            Triple(Module.State.ONLINE, true, 30.0 to false),
            Triple(Module.State.ACTIVE, true, 30.0 to true),
            Triple(Module.State.OVERLOADED, true, 30.0 to true),
            Triple(Module.State.ACTIVE, false, 0.0 to false),
        )
        // Each case sets state and then enabled in one modify. A disabled active module uses no
        // CPU and applies nothing, just like an offline one.
        for ((state, enabled, expected) in cases) {
            engine.modify {
                setState(module, state)
                setEnabled(module, enabled)
            }
            assertEquals(expected.first, fit.fitting.cpu.used, "$state, enabled=$enabled")
            assertEquals(if (expected.second) resonance * 0.7 else resonance, fit.structureEm, 1e-9, "$state")
        }
        // Setting enabled directly, outside engine.modify, throws IllegalStateException.
        assertFailsWith<IllegalStateException> { module.enabled = true }
    }

    @Test
    fun skillBonusScalesWithLevel() {
        val baseCpu = newFit(0).fitting.cpu.total
        // Each level adds 5% of base CPU; for example, level 3 gives base * 1.15.
        for (level in 1..5) assertEquals(baseCpu * (1 + 0.05 * level), newFit(level).fitting.cpu.total, 1e-9)

        // Editing a skill set changes the fits using it; the default skill set starts at level 0
        val fit = newFit(0)
        // Changing the skill set that the fit uses, not the fit itself, updates its CPU: level 4
        // gives base * 1.2.
        engine.modify { setLevel(fit.skillSet, cpuManagement, 4) }
        assertEquals(baseCpu * 1.2, fit.fitting.cpu.total, 1e-9)
        assertEquals(baseCpu, engine.modify { newFit(caracal) }.fitting.cpu.total)
    }

    @Test
    fun operationsCombineAsTheEffectColumnShows() {
        // Every case starts from the value 10.
        fun value(vararg modifiers: Pair<Operation, Double>) = applyOperations(10.0, modifiers.toList())
        // Percentage additions compound: 10 * 1.1 * 1.2 = 13.2.
        assertEquals(13.2, value(Operation.ADD_PERCENT to 10.0, Operation.ADD_PERCENT to 20.0), 1e-9)
        // 10 * 2 * 3 = 60.
        assertEquals(60.0, value(Operation.PRE_MULTIPLY to 2.0, Operation.POST_MULTIPLY to 3.0), 1e-9)
        // 10 + 5 - 3 = 12.
        assertEquals(12.0, value(Operation.ADD to 5.0, Operation.SUBTRACT to 3.0), 1e-9)
        // 10 / 2 / 2 = 2.5.
        assertEquals(2.5, value(Operation.POST_DIVIDE to 2.0, Operation.POST_DIVIDE to 2.0), 1e-9)
        // 10 * 0.9 * 0.8 = 7.2.
        assertEquals(7.2, value(Operation.MULTIPLY_PERCENT to 90.0, Operation.MULTIPLY_PERCENT to 80.0), 1e-9)
        // When two SET operations apply, the later one wins.
        assertEquals(4.0, value(Operation.SET to 3.0, Operation.SET to 4.0))
        // SET_MAX_ABS keeps the value with the largest magnitude, sign included, so -7 beats 5.
        assertEquals(-7.0, value(Operation.SET_MAX_ABS to 5.0, Operation.SET_MAX_ABS to -7.0))
        // COERCE_AT_LEAST acts as a floor, raising 10 to 12.
        assertEquals(12.0, value(Operation.COERCE_AT_LEAST to 12.0))
        // COERCE_AT_MOST acts as a ceiling, lowering 10 to 8.
        assertEquals(8.0, value(Operation.COERCE_AT_MOST to 8.0))
        // NONE and UNHANDLED leave the value at 10.
        assertEquals(10.0, value(Operation.NONE to 3.0, Operation.UNHANDLED to 3.0))
        // Multiplying before adding, and percentages after both
        assertEquals(27.5, value(Operation.ADD_PERCENT to 10.0, Operation.ADD to 5.0, Operation.PRE_MULTIPLY to 2.0), 1e-9)
    }

    @Test
    fun modulesOnAStackingPenalizedAttributeArePenalized() {
        val hardener = eveData.moduleType("EM Shield Hardener II")
        val fit = newFit()
        fun activate(type: eve.data.types.ModuleType, slotIndex: Int) =
            engine.modify { setState(fitModule(fit, type, slotIndex), Module.State.ACTIVE) }
        val shieldEm = fit.defenses.shield.resonances[DamageType.EM]
        val structureEm = fit.structureEm

        activate(hardener, 0)
        // A single hardener multiplies the shield's EM resonance to 0.45, with no penalty.
        assertEquals(0.45, shieldEm.value, 1e-9)
        activate(hardener, 1)
        // The second hardener's 55% reduction is scaled by the stacking factor exp(-(1/2.67)^2) ≈
        // 0.869.
        assertEquals(0.45 * (1 - 0.55 * exp(-(1 / 2.67).pow(2))), shieldEm.value, 1e-9)  // 76.5% resistance
        // A damage control is the weakest of the three; on the structure it stands alone
        activate(damageControl, 0)
        // Ranked by strength, the damage control's 0.0875 reduction on shield EM takes the third
        // factor, exp(-(2/2.67)^2) ≈ 0.571. The 1e-3 tolerance covers these rounded factors.
        assertEquals(0.45 * (1 - 0.55 * 0.869) * (1 - 0.0875 * 0.571), shieldEm.value, 1e-3)
        // On the structure no other module modifies EM, so the damage control applies its full
        // 0.7.
        assertEquals(structureEm * 0.7, fit.structureEm, 1e-9)
    }

    @Suppress("UNCHECKED_CAST")
    @OptIn(EveItem.Experimental::class)
    @Test
    fun fitExceedingCpuOrRackReportsIt() {
        val fit = newFit()
        engine.modify {
            fitModule(fit, damageControl, 0)
            // Pinning overrides the computed CPU output with 20, which is below the damage
            // control's 30 CPU, so a CPU problem is reported.
            fit.ship.pinPropertyValue(eveData.attributes["cpuOutput"] as Attribute<Double>, 20.0)
        }
        assertEquals(20.0, fit.fitting.cpu.total)
        assertTrue(fit.fitting.problems.any { "CPU" in it })
        // Unpinning brings back the computed value, which clears the problem.
        engine.modify { fit.ship.unpinPropertyValue(eveData.attributes["cpuOutput"]!!) }
        assertTrue(fit.fitting.problems.isEmpty())

        // Fitting at index 4 makes the relevant slot count 5, while only 3 slots lie within the
        // rack, so a low-rack problem is reported.
        engine.modify { fitModule(fit, damageControl, 4) }
        assertEquals(5, fit.modules.relevantSlotCount(ModuleSlotType.LOW))
        assertEquals(3, fit.modules.slotsLimitedByRackSize(ModuleSlotType.LOW).size)
        assertTrue(fit.fitting.problems.any { "low rack" in it })
    }

    /** What the editor shows of a fit: its contents and values. */
    private fun Fit.fingerprint(): List<Any?> = listOf(
        ModuleSlotType.entries.map { modules.slotsInRack(it).map { m -> m?.let { Triple(m.type, m.state, m.enabled) } } },
        modules.all.map { it.loadedCharge?.type },
        cargohold.contents.map { it.type to it.amount },
        skillSet, fitting.cpu.total, fitting.cpu.used, fitting.power.used, structureEm,
        defenses.ehp, remoteEffects.hostile.allExcludingAuxiliary, incomingDamage.effects,
    )

    /**
     * The value perform returns is handed to revert, so revert can target what perform created,
     * such as a fitted module or an added effect.
     */
    private data class Op(
        val perform: FittingEngine.ModificationScope.() -> Any,
        val revert: FittingEngine.ModificationScope.(Any) -> Unit,
    )

    @Test
    fun eachOperationIsUndoneByItsReverse() {
        val fit = newFit()
        val other = newFit(5)
        // neut holds the last call's result, the neutralizer in high slot 0; the cap booster in
        // medium slot 1 is there for the charge operation.
        val neut = engine.modify {
            fitModule(fit, capBooster, 1)
            fitModule(fit, neutralizer, 0)
        }
        // Reordering by +1 modulo the high-slot count and reverting by +highSlots-1 (that is, -1,
        // kept non-negative) puts every module back.
        val highSlots = ModuleSlotType.HIGH.maxSlotCount
        val operations = listOf(
            Op({ fitModule(fit, damageControl, 2) }) { removeModule(fit, it as Module) },
            Op({ setState(neut, Module.State.ACTIVE) }) { setState(neut, Module.State.ONLINE) },
            Op({ setCharge(fit.modules.inSlot(ModuleSlotType.MEDIUM, 1)!!, capBoosterCharge) }) { removeCharge(fit.modules.inSlot(ModuleSlotType.MEDIUM, 1)!!) },
            Op({ reorderModules(fit, ModuleSlotType.HIGH) { (it + 1) % highSlots } }) { reorderModules(fit, ModuleSlotType.HIGH) { (it + highSlots - 1) % highSlots } },
            Op({ addCargoItem(fit, capBoosterCharge, 10, 0) }) { removeCargoItem(fit, fit.cargohold.contents.first()) },
            Op({ setSkillSet(fit, other.skillSet) }) { setSkillSet(fit, engine.defaultSkillSet) },
            Op({ setEnabled(neut, false) }) { setEnabled(neut, true) },
            Op({ addDamageEffect(fit, DamageType.EM, 100.0) }) { removeDamageEffect(fit, it as DamageEffect) },
            Op({ addHostileEffect(fit, other) }) { removeHostileEffect(fit, it as RemoteEffect) },
        )
        // Switching to the default skill set first makes the setSkillSet revert return to exactly
        // the starting state.
        engine.modify { setSkillSet(fit, engine.defaultSkillSet) }
        for ((perform, revert) in operations) {
            val before = fit.fingerprint()
            val result = engine.modify { perform() }
            // Each operation must change the fingerprint, or the revert check after it would pass
            // without testing anything.
            assertTrue(before != fit.fingerprint(), "operation changed nothing: $result")
            engine.modify { revert(result) }
            assertEquals(before, fit.fingerprint())
        }

        // Removing a fit removes its effects on other fits, and reports those fits
        engine.modify { addHostileEffect(fit, other) }
        // Removing the source fit drops its hostile effect on fit and returns fit as the affected
        // one.
        assertEquals(setOf(fit), engine.modify { remove(other) }.toSet())
        assertTrue(fit.remoteEffects.hostile.allExcludingAuxiliary.isEmpty())
    }

    @Test
    fun modifyIsAtomicAndObservable() {
        val fit = newFit()
        var notifications = 0
        // Runs its change callbacks at once and counts changes to the observed read of CPU used.
        val observer = SnapshotStateObserver { it() }
        observer.start()
        observer.observeReads(Unit, { notifications++ }) { fit.fitting.cpu.used }

        // An error in a nested modify propagates out and rolls the outer modify back too, so the
        // module is not fitted and no notification fires.
        assertFailsWith<IllegalStateException> {
            engine.modify {
                fitModule(fit, damageControl, 0)
                engine.modify { error("fails inside a nested modify") }
            }
        }
        assertEquals(null, fit.modules.inSlot(ModuleSlotType.LOW, 0))
        // Flushes pending apply notifications so that any change would be counted before the
        // assertion.
        Snapshot.sendApplyNotifications()
        assertEquals(0, notifications)

        engine.modify { fitModule(fit, damageControl, 0) }
        Snapshot.sendApplyNotifications()
        // One successful modify that changes CPU used gives exactly one notification.
        assertEquals(1, notifications)
        observer.stop()
    }
}
