package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.asHitPoints
import eve.data.fractionAsPercentageWithTenthsIfBelow
import ixlavik.createFittingEngine
import kotlin.test.Test
import kotlin.test.assertEquals

class EffectSourcesTest {
    private val eveData = EveData.loadBundled()
    private val engine = createFittingEngine(eveData)
    private val caracal = eveData.shipType("Caracal")

    @Test
    fun cellShowsTheChangeTheItemMakesToTheFit() {
        val fit = engine.modify { newFit(caracal) }
        val capacity = fit.capacitor.capacity.doubleValue
        val shieldHp = fit.defenses.shield.hp.doubleValue
        val implant = engine.modify { fitImplant(fit, eveData.implantTypes.getOrNull("Inherent Implants 'Squire' Capacitor Management EM-805")!!) }
        val extender = engine.modify { fitModule(fit, eveData.moduleType("Medium Shield Extender II"), 0) }

        val capacityText = SelfFitAffectingItemInfo(implant).withoutMainSource(CommonEffectSources.CAPACITOR_CAPACITY)?.text
        val capacityChange = fit.capacitor.capacity.doubleValue / capacity - 1
        assertEquals(fractionAsPercentageWithTenthsIfBelow(capacityChange, 10, true), capacityText)

        val shieldText = ModuleInfo(fit, extender).withoutMainSource(CommonEffectSources.SHIELD_HP)?.text
        assertEquals(asHitPoints(fit.defenses.shield.hp.doubleValue - shieldHp, false, false, true), shieldText)

        // The implant touches no turret, so its turret damage row is missing
        val turretText = SelfFitAffectingItemInfo(implant).withoutMainSource("none", CommonEffectSources.turretDamage("small hybrid weapon"))?.text
        assertEquals("N/A", turretText)
    }
}
