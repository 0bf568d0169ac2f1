package ixlavik

import eve.data.EveData
import kotlinx.io.files.Path

/**
 * Initializes [IxlavikContext] for a test, with test settings and its fits and tournaments in [dir].
 */
suspend fun initializeTestContext(dir: java.nio.file.Path, eveData: EveData) {
    // Set before initialize, so the context starts with test settings rather than stored ones.
    IxlavikContext.useTestSettings()
    IxlavikContext.initialize(
        fitsFile = Path(dir.resolve("fits.dat").toString()),
        tournamentsDirectory = Path(dir.resolve("tournaments").toString()),
        eveData = eveData,
        isRunningTest = true,
        onProgress = {},
    )
}
