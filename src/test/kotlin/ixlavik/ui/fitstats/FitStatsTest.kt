package ixlavik.ui.fitstats

import ixlavik.initializeTestContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import compose.utils.TooltipHost
import eve.data.asHitPoints
import eve.data.asSignatureRadius
import ixlavik.IxlavikContext
import ixlavik.loadEveData
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.ProvideBaseColors
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class FitStatsTest {
    private val dir = createTempDirectory("fit-stats")
    private val eveData = loadEveData()

    @AfterTest
    fun close() = IxlavikContext.close()

    @Test
    fun statsShowTheFitsResourcesDefenseAndMiscValues() = runComposeUiTest {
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
        for (text in listOf("468.75 available", "781.25 available", "Stable at 100%") + fitsValues())
            onNodeWithText(text).assertExists()
        val before = fitsValues()
        // Fitting modules updates the stats
        runBlocking {
            fits.modifyAndSave {
                repeat(3) { fit.fitModule(eveData.moduleType("Large Shield Extender II"), it) }
            }
        }
        for (text in listOf("336.75 available", "220.25 available") + fitsValues())
            onNodeWithText(text).assertExists()
        assertTrue(fitsValues().none { it in before })
    }
}
