/*
 * With the test clock advanced only by hand, checks that tranquilityStatusLoop delivers no status
 * at first and a player count after a little over two seconds.
 */
package ixlavik.ui

import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import eve.esi.models.GetStatusOk
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class TranquilityStatusLoopTest {
    @Test
    fun `the server status is polled after two seconds`() = runComposeUiTest {
        // Stops the clock from moving on its own, so nothing is polled before the unknown text is
        // checked.
        mainClock.autoAdvance = false
        setContent {
            val status by produceState<Result<GetStatusOk>?>(null) {
                tranquilityStatusLoop()
            }
            Text(status?.getOrNull()?.let { "${it.players} players online" } ?: "unknown")
        }
        onNodeWithText("unknown").assertExists()
        mainClock.advanceTimeBy(2_100)
        onNodeWithText("23517 players online").assertExists()
    }
}
