/*
 * Composes FitStats for a Caracal and checks that the texts on screen match the fit, first empty
 * and then after fitting shield extenders. A second test checks the price, with charges counted,
 * and the repair total when a friendly logistics fit is applied. Each test opens a context in a
 * temporary directory and the context is closed after it. The companion points user.home at a
 * temporary folder when the class loads, before any test touches user files.
 */
package ixlavik.ui.fitstats

import ixlavik.initializeTestContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import compose.utils.TooltipHost
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond
import eve.data.asSignatureRadius
import ixlavik.IxlavikContext
import ixlavik.IxlavikPaths
import ixlavik.fitting.items.Module
import ixlavik.priceInfo
import ixlavik.loadEveData
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.ProvideBaseColors
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class FitStatsTest {
    /**
     * Temporary directory the context of each test is opened in.
     */
    private val dir = createTempDirectory("fit-stats")
    private val eveData = loadEveData()

    @AfterTest
    fun close() = IxlavikContext.close()

    @Test
    fun statsShowTheFitsResourcesDefenseAndMiscValues() = runComposeUiTest {
        // The context is opened inside the Compose test, and its fits store is taken from it.
        val fits = runBlocking {
            initializeTestContext(dir, eveData)
            IxlavikContext.fits
        }
        val fit = runBlocking { fits.engineFitOf(fits.addNew(eveData.shipType("Caracal"), "Stats")) }
        setContent {
            IxlavikTheme.ProvideBaseColors(isDarkScheme = false) { TooltipHost { FitStats(fit) } }
        }
        // Hitpoints and signature depend on the default skill set; they are the fit's own values
        fun fitsValues() = listOf(fit.defenses.ehp.asHitPoints(true, true), fit.ship.signatureRadius.value.toDouble().asSignatureRadius(withUnit = true))
        // The fixed texts come first, then the fit's own hitpoints and signature texts.
        for (text in listOf("468.75 available", "781.25 available", "Stable at 100%") + fitsValues())
            onNodeWithText(text).assertExists()
        val before = fitsValues()
        // Fitting modules updates the stats
        runBlocking {
            fits.modifyAndSave {
                // Three extenders in slots 0, 1 and 2, fitted through the store so the composed
                // stats see the change.
                repeat(3) { fit.fitModule(eveData.moduleType("Large Shield Extender II"), it) }
            }
        }
        for (text in listOf("336.75 available", "220.25 available") + fitsValues())
            onNodeWithText(text).assertExists()
        // Each of the hitpoints and signature texts must differ from before.
        assertTrue(fitsValues().none { it in before })
    }

    @Test
    fun priceCountsChargesAndRepairsCountShieldRegenOnlyBesideLocalShieldRepair() = runComposeUiTest {
        val (fits, fit) = runBlocking {
            initializeTestContext(dir, eveData)
            IxlavikContext.fits.let { it to it.engineFitOf(it.addNew(eveData.shipType("Caracal"), "Repaired")) }
        }
        val logistics = runBlocking { fits.engineFitOf(fits.addNew(eveData.shipType("Caracal"), "Logistics")) }
        val charge = eveData.chargeType("Scourge Light Missile")
        runBlocking {
            fits.modifyAndSave {
                setCharge(fit.fitModule(eveData.moduleType("Light Missile Launcher II"), 0), charge)
                setState(fit.fitModule(eveData.moduleType("Medium Armor Repairer II"), 0), Module.State.ACTIVE)
                setState(logistics.fitModule(eveData.moduleType("Medium Remote Shield Booster II"), 0), Module.State.ACTIVE)
                // The logistics fit, with its remote shield booster active, is applied to fit as a
                // friendly effect.
                addFriendlyEffect(fit, logistics)
            }
        }
        // The user dirs are made under the temporary user.home set in the companion.
        IxlavikPaths.createUserDirs()
        // A scope of the test's own runs the price updater and is cancelled in the finally block.
        val pricesScope = CoroutineScope(Dispatchers.Default)
        // Prices another test published stay until this scope publishes its own
        val earlierPrices = IxlavikContext.eveItemPrices
        pricesScope.launch { IxlavikContext.keepEveItemPricesUpdated(this) }
        // Waits for a price object other than the earlier one, compared by identity.
        waitUntil(timeoutMillis = 5_000) { IxlavikContext.eveItemPrices.let { it != null && it !== earlierPrices } }
        val prices = IxlavikContext.eveItemPrices!!
        // Gives the charge a known price of 1,000,000, removed again in the finally block.
        prices.setOverride(charge, 1_000_000.0)
        try {
            setContent {
                IxlavikTheme.ProvideBaseColors(isDarkScheme = false) { TooltipHost { FitStats(fit) } }
            }
            // The charges count toward the fit's price, as in its breakdown
            onNodeWithText(with(prices) { fit.priceInfo(includeCharges = true) }.toDisplayString(withUnit = true)).assertExists()
            // A remote shield repair isn't a local one, so the shield's peak regen stays out of the total
            val repairs = fit.defenses.armor.ehpRepairedLocally + fit.defenses.shield.ehpRepairedRemotely
            // Only the armor repair and the remote shield repair count toward the total shown.
            onNodeWithText(repairs.asHitpointsPerSecond(ehp = true, withUnits = true)).assertExists()
        } finally {
            prices.setOverride(charge, null)
            pricesScope.cancel()
        }
    }

    companion object {
        init {
            // The user files (prices and their overrides) stay out of the user's own folder
            System.setProperty("user.home", createTempDirectory("fit-stats-home").toString())
        }
    }
}
