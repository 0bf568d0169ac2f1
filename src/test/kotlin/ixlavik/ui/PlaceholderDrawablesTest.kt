/*
 * Composes a painter for every drawable listed by the generated Res.allDrawableResources. It then
 * checks that there are 38 of them and that each has a positive intrinsic width and height.
 */
package ixlavik.ui

import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import ixlavik.sharedapp.generated.resources.Res
import ixlavik.sharedapp.generated.resources.allDrawableResources
import org.jetbrains.compose.resources.painterResource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class PlaceholderDrawablesTest {

    @Test
    fun everyDrawableTheAccessorsNameLoads() = runComposeUiTest {
        // Filled during composition, so it is read only after waitForIdle.
        val painters = mutableMapOf<String, Painter>()
        setContent {
            Res.allDrawableResources.forEach { (name, resource) ->
                painters[name] = painterResource(resource)
            }
        }
        waitForIdle()
        assertEquals(38, painters.size)
        painters.forEach { (name, painter) ->
            val size = painter.intrinsicSize
            assertTrue(size.width > 0f && size.height > 0f, "$name has size $size")
        }
    }
}
