package ixlavik

import eve.data.EveData
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue

/**
 * Loads the game data bundled with the program. It blocks while reading, so Main runs it on the IO
 * dispatcher, overlapping the loading of settings and Skiko.
 */
fun loadEveData(): EveData {
    val (eveData, duration) = measureTimedValue {
        EveData.loadBundled()
    }
    // Logs whole milliseconds, for example "Loading EVE data took 850ms".
    println("Loading EVE data took ${duration.toString(unit = DurationUnit.MILLISECONDS, decimals = 0)}")
    return eveData
}
