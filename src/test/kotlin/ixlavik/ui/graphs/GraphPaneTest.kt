/*
 * Checks that the shield regeneration graph pane draws a line for a newly added fit. The test sets
 * up the shared context with one Caracal fit and composes the pane inside the light theme and a
 * tooltip host. It then captures the graph node as a bitmap and counts the pixels close to the
 * colour the first graph source gets. The context is closed after each test.
 */
package ixlavik.ui.graphs

import ixlavik.initializeTestContext
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import compose.utils.TooltipHost
import ixlavik.IxlavikContext
import ixlavik.loadEveData
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.ProvideBaseColors
import kotlin.io.path.createTempDirectory
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class GraphPaneTest {
    private val dir = createTempDirectory("graphs")
    private val eveData = loadEveData()

    @AfterTest
    fun close() = IxlavikContext.close()

    @Test
    fun regenerationPaneDrawsTheInitialFitsLine() = runComposeUiTest {
        // Context setup and fit creation suspend, so they run blocking before any content is set.
        // The block's result is the handle that addNew returns.
        val handle = runBlocking {
            initializeTestContext(dir, eveData)
            IxlavikContext.fits.addNew(eveData.shipType("Caracal"), "Regen")
        }
        setContent {
            IxlavikTheme.ProvideBaseColors(isDarkScheme = false) { TooltipHost { ShieldRegenerationGraphPane(handle) } }
        }
        // No colours are in use yet, so this is the colour the pane gives its first source, which
        // is the only fit here.
        val lineColor = nextGraphSourceColor(emptyList())
        onNodeWithText("Fits").assertExists()
        val pixels = onNodeWithContentDescription("Regen (Caracal)").captureToImage().toPixelMap()
        val linePixels = (0 until pixels.width).sumOf { x ->
            (0 until pixels.height).count { y ->
                val c = pixels[x, y]
                // A pixel matches when the per-channel differences add up to less than 0.1, which
                // allows for antialiasing. For example, a pixel that is 0.03 off in each channel
                // sums to 0.09 and counts.
                abs(c.red - lineColor.red) + abs(c.green - lineColor.green) + abs(c.blue - lineColor.blue) < 0.1f
            }
        }
        // The check requires more matching pixels than half the image width. Only a line running
        // across much of the graph reaches that count.
        assertTrue(linePixels > pixels.width / 2, "the fit's line is drawn across the graph ($linePixels pixels)")
    }
}
