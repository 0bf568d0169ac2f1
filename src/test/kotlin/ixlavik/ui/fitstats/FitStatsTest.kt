package ixlavik.ui.fitstats

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import compose.utils.TooltipHost
import eve.data.asHitPoints
import ixlavik.IxlavikContext
import ixlavik.loadEveData
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.ProvideBaseColors
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path

@OptIn(ExperimentalTestApi::class)
class FitStatsTest {
    private val dir = createTempDirectory("fit-stats")
    private val eveData = loadEveData()

    @AfterTest
    fun close() = IxlavikContext.close()

    @Test
    fun statsShowTheFitsResourcesDefenseAndMiscValues() = runComposeUiTest {
        val fits = runBlocking {
            IxlavikContext.useTestSettings()
            IxlavikContext.initialize(
                fitsFile = Path(dir.resolve("fits.dat").toString()),
                tournamentsDirectory = Path(dir.resolve("tournaments").toString()),
                eveData = eveData,
                isRunningTest = true,
                onProgress = {},
            )
            IxlavikContext.fits
        }
        val fit = runBlocking { fits.engineFitOf(fits.addNew(eveData.shipType("Caracal"), "Stats")) }
        setContent {
            IxlavikTheme.ProvideBaseColors(isDarkScheme = false) { TooltipHost { FitStats(fit) } }
        }
        for (text in listOf("468.75 available", "781.25 available", fit.defenses.ehp.asHitPoints(true, true), "133 m", "Stable at 100%", "Fetching…"))
            onNodeWithText(text).assertExists()
        // Fitting modules updates the stats
        runBlocking {
            fits.modifyAndSave {
                repeat(3) { fit.fitModule(eveData.moduleType("Large Shield Extender II"), it) }
            }
        }
        for (text in listOf("336.75 available", "220.25 available", fit.defenses.ehp.asHitPoints(true, true), "208 m"))
            onNodeWithText(text).assertExists()
    }
}
