package ixlavik.storage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ixlavik.fits.FitsContext

@Composable
public fun produceDuplicateFitDetector(fitsContext: FitsContext): State<DuplicateFitDetector?> {
    // Recompute whenever the set of fit handles changes
    val handlesKey = fitsContext.handlesKey

    // do the actual work async
    return produceState<DuplicateFitDetector?>(null, handlesKey) {
        // Starts as null until the first grouping completes, and again after each key change.
        value = createDuplicateFitDetector(fitsContext)
    }
}

public suspend fun createDuplicateFitDetector(
    fitsContext: FitsContext,
): DuplicateFitDetector {
    // Fits are read from the handles here, before switching threads; handles without a stored fit
    // are dropped.
    val fits: List<StoredFit> = fitsContext.handles.mapNotNull { it.storedFit }

    // Grouping runs off the calling thread; fits sharing a ship type id and name land in one
    // group.
    return withContext(Dispatchers.Default) {
        DuplicateFitDetector(
            fits = fits
                .groupBy {
                    (it.shipTypeId to it.name)
                }
        )
    }
}
