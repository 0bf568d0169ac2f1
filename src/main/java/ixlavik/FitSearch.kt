package ixlavik

import eve.data.EveData
import ixlavik.fits.FitHandle
import ixlavik.fits.FitsContext
import ixlavik.fitting.Fit
import ixlavik.utils.StringSearch

/**
 * Finds fits by the words of their name, their ship's name and their tags. It follows the fits
 * context's changes, so added, renamed, retagged and deleted fits are found (or not) at once.
 */
class FitSearch(private val eveData: EveData) : FitsContext.ChangeListener {
    private val search = StringSearch<FitHandle>(
        suggestionComparator = compareBy { it.name },
        isTermDelimiter = Char::isWhitespace,
    )

    /**
     * Keeps each handle's added item so it can be removed when the fit is renamed, retagged or
     * deleted.
     */
    private val addedItemByHandle = mutableMapOf<FitHandle, StringSearch.AddedItem>()

    private fun add(fitHandle: FitHandle) {
        // A deleted fit is not indexed.
        val storedFit = fitHandle.storedFit ?: return
        // An unknown ship type adds no words.
        val shipName = eveData.shipTypeOrNull(storedFit.shipTypeId)?.name.orEmpty()
        // Joined with spaces because terms are split on whitespace. For example, "Brawler",
        // "Rifter" and tag "pvp" give "Brawler Rifter pvp".
        val text = (listOf(storedFit.name, shipName) + storedFit.tags).joinToString(" ")
        addedItemByHandle[fitHandle] = search.addItem(fitHandle, text)
    }

    private fun remove(fitHandle: FitHandle) {
        addedItemByHandle.remove(fitHandle)?.remove()
    }

    override fun onFitAdded(fitHandle: FitHandle) = add(fitHandle)

    override fun onFitNameChanged(fitHandle: FitHandle) {
        // The old text is removed first so that its words stop matching.
        remove(fitHandle)
        add(fitHandle)
    }

    override fun onFitTagsChanged(fitHandle: FitHandle) = onFitNameChanged(fitHandle)

    override suspend fun onFitsDeleted(deletedFitHandles: Collection<FitHandle>, affectedFits: Collection<Fit>) {
        deletedFitHandles.forEach(::remove)
    }

    /**
     * The fits matching every word of [text], best first; null when [text] has no word.
     */
    suspend fun query(text: String): List<FitHandle>? = search.query(text)

    companion object {
        // Indexes the existing fits, then follows later changes.
        internal fun create(eveData: EveData, fits: FitsContext) = FitSearch(eveData).also {
            fits.handles.forEach(it::add)
            fits.addChangeListener(it)
        }
    }
}

fun createFitSearch(eveData: EveData, fits: FitsContext): FitSearch = FitSearch.create(eveData, fits)

internal suspend fun queryFits(text: String): List<FitHandle>? = IxlavikContext.fitSearch.query(text)
