package ixlavik.fits

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ixlavik.fitting.Fit
import ixlavik.storage.StoredFit

/**
 * Stands for one stored fit across its edits; the stored fit is null once the fit is deleted.
 */
interface FitHandle {
    val fitId: Int
    val storedFit: StoredFit?

    /**
     * @throws IllegalStateException If the fit has been deleted.
     */
    fun requireStoredFit(): StoredFit = storedFit ?: throw IllegalStateException("Fit $fitId has been deleted")

    /** The fit's name; a deleted fit keeps its last name. */
    val name: String

    /** The fit's ship type id; a deleted fit keeps its last one. */
    val shipTypeId: Int
}

/**
 * The [FitHandle] of [FitsContext], which also caches the fit loaded into the engine.
 */
class FitHandleImpl(storedFit: StoredFit) : FitHandle {
    /**
     * A fit that was never saved has no id, so this throws IllegalArgumentException.
     */
    override val fitId: Int = requireNotNull(storedFit.id) { "Fit $storedFit has no id" }

    /**
     * Compose state, so readers recompose when the fit is edited or deleted.
     */
    private var storedFitState: StoredFit? by mutableStateOf(storedFit)
    /**
     * Holds the last non-null stored fit, so name and shipTypeId still answer after deletion.
     */
    private var lastStoredFit: StoredFit = storedFit

    override var storedFit: StoredFit?
        get() = storedFitState
        set(value) {
            storedFitState = value
            if (value != null) lastStoredFit = value
        }

    override val name: String get() = (storedFitState ?: lastStoredFit).name
    override val shipTypeId: Int get() = (storedFitState ?: lastStoredFit).shipTypeId

    /**
     * Null until a fit is set.
     */
    var engineFit: Fit? = null

    override fun toString() = "FitHandle($fitId, $name)"
}
