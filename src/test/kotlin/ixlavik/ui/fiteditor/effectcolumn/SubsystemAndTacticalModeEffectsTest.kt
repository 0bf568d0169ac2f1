/*
 * Checks effect column values for a Tengu subsystem and a Jackdaw tactical mode, on fits whose
 * skill sets give 5 for every skill. Each test wraps the item in a
 * NoAppliedEffectsSelfFitAffectingItemInfo and asks a named effect source for its value with
 * valueOrMissingText, comparing the formatted Value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import ixlavik.createFittingEngine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SubsystemAndTacticalModeEffectsTest {
    private val eveData = EveData.loadBundled()
    private val engine = createFittingEngine(eveData)

    @Test
    fun subsystemBonusesAreReadFromItsOwnModifiers() {
        val fit = engine.modify {
            newFit(eveData.shipType("Tengu"), newSkillSet { 5 }).also {
                it.setSubsystem(eveData.subsystemTypeOrNull("Tengu Core - Augmented Graviton Reactor")!!)
            }
        }
        // Picks the one fitted subsystem whose name holds Graviton, skipping empty subsystem
        // slots.
        val subsystem = fit.subsystemByKind!!.values.filterNotNull().single { "Graviton" in it.type.name }
        val info = NoAppliedEffectsSelfFitAffectingItemInfo("Subsystems", subsystem)
        val powerOutput = SubsystemEffectSources.POWER_OUTPUT_PCT_BONUS.valueOrMissingText(fit, info, false)
        assertEquals(Value("+5.0%"), powerOutput)
        // This subsystem gives no armor HP bonus, so the source yields null rather than a value.
        assertNull(SubsystemEffectSources.ARMOR_HITPOINTS_PCT_BONUS.valueOrMissingText(fit, info, false))
    }

    @Test
    fun tacticalModeDivisorsAreShownAsTheChangeTheyMake() {
        val fit = engine.modify {
            newFit(eveData.shipType("Jackdaw"), newSkillSet { 5 }).also {
                it.setTacticalMode(eveData.tacticalModeTypes.single { t -> t.name == "Jackdaw Propulsion Mode" })
            }
        }
        val info = NoAppliedEffectsSelfFitAffectingItemInfo("Tactical modes", fit.tacticalMode!!)
        // Velocity divided by 0.75, inertia by 1.5
        assertEquals(Value("+33.3%"), TacticalModeEffectSources.MAX_VELOCITY_BONUS_PROPERTY.valueOrMissingText(fit, info, false))
        // 1 / 1.5 = 0.666…, a change of -33.3%.
        assertEquals(Value("-33.3%"), TacticalModeEffectSources.INERTIA_MODIFIER_BONUS_PROPERTY.valueOrMissingText(fit, info, false))
    }
}
