/*
 * Defines a graph source that has a scan resolution. The Virtual variant takes its color and
 * resolution directly and is always named "Virtual".
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
interface Locker : GraphSource {

    val scanResolution: Double

    class Virtual(override val color: Color, override val scanResolution: Double) : Locker {
        override val name: String
            get() = "Virtual"
    }
}
