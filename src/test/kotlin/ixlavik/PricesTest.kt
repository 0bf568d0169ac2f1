/*
 * Checks how EveItemPrices combines market prices with user overrides. It covers single-item
 * lookups, sums over lists that contain unknown and null items, override edits reported back
 * through a callback, and amount-weighted totals for drones and cargo.
 */
package ixlavik

import kotlin.test.Test
import kotlin.test.assertEquals
import ixlavik.tournaments.TournamentTestData

class PricesTest {
    @Test
    fun `price info sums, with unknown and overridden prices`() {
        val eveData = TournamentTestData.eveData
        val caracal = eveData.shipType("Caracal")
        val damageControl = eveData.moduleType("Damage Control I")
        val neut = eveData.moduleType("Small Energy Neutralizer I")
        var savedOverrides: Map<Int, Double>? = null
        val prices = EveItemPrices(
            prices = mapOf(caracal.itemId to 10_000_000.0, damageControl.itemId to 1_000.0),
            overrides = mapOf(damageControl.itemId to 500.0),
            onOverridesChanged = { savedOverrides = it },
        )

        assertEquals(ItemsPriceInfo(10_000_000.0, priceIsUnknown = false, priceIsOverride = false), prices.priceInfoOf(caracal))
        val total = prices.priceInfoOf(listOf(caracal, damageControl, neut, null))
        // The sum is the Caracal's 10,000,000 plus the Damage Control's override of 500 (not its
        // market 1,000), giving 10,000,500. The neutralizer has no price, so the total is flagged
        // unknown; the override flags it as overridden; the null entry adds nothing.
        assertEquals(ItemsPriceInfo(10_000_500.0, priceIsUnknown = true, priceIsOverride = true), total)
        // With both flags set, the suffix carries two marks.
        assertEquals("*†", total.uncertaintySuffix)
        assertEquals(null, with(prices) { neut.price })

        prices.setOverride(neut, 1.0)
        assertEquals(1.0, prices[neut])
        // Setting the override to null removes it, so the market price of 1,000 applies again. The
        // callback receives the whole override map, which now holds only the neutralizer.
        prices.setOverride(damageControl, null)
        assertEquals(1_000.0, prices[damageControl])
        assertEquals(mapOf(neut.itemId to 1.0), savedOverrides)
        // Adding null to a known, non-overridden price leaves both flags off, so the suffix is
        // empty.
        assertEquals("", (prices.priceInfoOf(caracal) + null).uncertaintySuffix)

        // Drone groups and cargo items count their amount
        val hobgoblin = eveData.droneType("Hobgoblin I")
        val charge = eveData.chargeType("Cap Booster 100")
        val engine = createFittingEngine(eveData)
        val fit = engine.modify {
            newFit(caracal).also {
                addDroneGroup(it, hobgoblin, 5)
                addCargoItem(it, charge, 240)
            }
        }
        val amountPrices = EveItemPrices(mapOf(hobgoblin.itemId to 1_000.0, charge.itemId to 10.0), emptyMap(), onOverridesChanged = {})
        with(amountPrices) {
            // Amounts multiply the unit price: 5 drones at 1,000 give 5,000, and 240 charges at 10
            // give 2,400.
            assertEquals(5_000.0, fit.drones.priceInfo().price)
            assertEquals(2_400.0, fit.cargohold.priceInfo().price)
        }
    }
}
