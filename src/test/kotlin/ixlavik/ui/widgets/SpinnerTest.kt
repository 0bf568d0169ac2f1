/*
 * Checks how DiscreteRangeSpinnerModel steps the text of a spinner, including at both ends of its
 * range and for text it cannot parse.
 */
package ixlavik.ui.widgets

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SpinnerTest {

    // The UI scale spinner's model: percent, 50..300 in steps of 10, shown as a factor
    private val model = DiscreteRangeSpinnerModel(
        50..300,
        10,
        Int::plus,
        Int::minus,
        { toFloatOrNull()?.let { (it * 100).toInt() } },
        { (this / 100.0).toString() },
    )

    @Test
    fun stepsWithinTheRangeAndBringsOtherTextBackIntoIt() {
        // "1.0" parses to 100; one step up gives 110, shown as "1.1".
        assertEquals("1.1", model.stepped("1.0", up = true))
        assertEquals("0.9", model.stepped("1.0", up = false))
        // At the ends of the range, 300 up or 50 down, stepping gives null instead of a value.
        assertNull(model.stepped("3.0", up = true))
        assertNull(model.stepped("0.5", up = false))
        // Text out of range or unparseable is brought back into it: "7" (700) gives 290, and "abc"
        // gives the low end, 50.
        assertEquals("2.9", model.stepped("7", up = false))
        assertEquals("0.5", model.stepped("abc", up = true))
    }
}
