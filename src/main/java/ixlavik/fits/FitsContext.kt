package ixlavik.fits

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.toMutableStateList
import eve.data.types.ShipType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ixlavik.SkillSetHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import ixlavik.formats.FitsImportResult
import ixlavik.formats.ImportedRemoteFitEffect
import ixlavik.storage.FittingRepository
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.Companion.withUpdatesFrom

/**
 * Keeps a handle for every stored fit, sorted by fit id, with engine fits loaded lazily on request
 * and cached on the handle.
 */
class FitsContext(private val repo: FittingRepository, private val fittingEngine: FittingEngine) {
    val handles: List<FitHandle>
        /**
         * Sorted by id at start-up so that add can keep the order with a binary search.
         */
        field = repo.getFits()
            .sortedBy { it.id }
            .map { FitHandleImpl(it) }
            .toMutableStateList()

    private val handleById: MutableMap<Int, FitHandle> = handles.associateBy { it.fitId }.toMutableMap()
    private val engineFitLoadingMutex = Mutex()

    /**
     * Effects whose affecting or affected fit is not in fitById are dropped. The result is keyed
     * by the affected StoredFit instance, so lookups must use that same object.
     */
    private fun buildRemoteEffects(fitById: Map<Int, StoredFit>, importedEffects: List<ImportedRemoteFitEffect>): Map<StoredFit,  List<StoredFit.StoredRemoteEffect>> = importedEffects.mapNotNull { commandEffect ->
        val affectingCommandFit = fitById[commandEffect.affectingFit.id] ?: return@mapNotNull  null
        val fitToAffect = fitById[commandEffect.affectedFit.id] ?: return@mapNotNull  null

        fitToAffect to StoredFit.StoredRemoteEffect(affectingCommandFit.id!!, commandEffect.enabled)
    }.groupBy({ it.first }, { it.second })

    interface ChangeListener {
        fun onFitAdded (fitHandle: FitHandle) { }
        fun onFitNameChanged (fitHandle: FitHandle) { }
        fun onFitTagsChanged (fitHandle: FitHandle) { }
        suspend fun onFitsDeleted (deletedFitHandles: Collection<FitHandle>, affectedFits: Collection<Fit>) { }
    }

    /**
     * Bumped on every change to the handle list or to a fit's name or tags, so readers of
     * handlesKey can recompose even when the list itself is unchanged.
     */
    private var _handlesKey by mutableIntStateOf(0)

    private val changeListeners = mutableListOf<ChangeListener>()

    private val handleByEngineFit = mutableMapOf<Fit, FitHandle>()

    fun addChangeListener (listener: ChangeListener) {
        changeListeners += listener;
    }

    val handlesKey: Any get() = _handlesKey

    /**
     * The repository is updated before the handle. If updateFit throws, the handle keeps its
     * previous StoredFit.
     */
    private suspend fun replaceStoredFit(
        fitHandle: FitHandle,
        updated: (StoredFit) -> StoredFit
    ) {
        val existing = (fitHandle as FitHandleImpl).requireStoredFit()
        val updated = updated(existing)
        repo.updateFit(existing, updated)
        fitHandle.storedFit = updated
    }

    suspend fun addNew(shipType: ShipType, name: String, tags: List<String> = listOf()): FitHandle {
        val fit = StoredFit.newEmpty(
            name,
            tags,
            null,
            shipType = shipType,
            tacticalMode = fittingEngine.eveData.defaultTacticalMode(shipType),
            subsystems = fittingEngine.eveData.defaultSubsystemsOrNull(shipType)
        )
        return add(fit)
    }

    suspend fun add(storedFit: StoredFit): FitHandle {
        val id = repo.addFit(storedFit)
        val handle = FitHandleImpl(storedFit)
        // Keep the handles sorted by fit id
        val insertionIndex = if (id > (handles.lastOrNull()?.fitId ?: -1))
            handles.size
        else
            -handles.binarySearch { it.fitId.compareTo(id) } - 1
        handles.add(insertionIndex, handle)
        handleById[id] = handle
        _handlesKey += 1

        this.changeListeners.forEach {
            it.onFitAdded(handle)
        }
        return handle
    }

    suspend fun addImportedFits(importResult: FitsImportResult, fits: Collection<StoredFit>) {
        val fitById = mutableMapOf<Int, StoredFit>()
        for (addedFit in fits) {
            // Ids are assigned before anything is stored so the remote effects between imported
            // fits can refer to each other by id.
            fitById[repo.assignFitId(addedFit)] = addedFit
        }

        val commandEffectsByAffectedFit = buildRemoteEffects(fitById, importResult.commandFitEffects)
        val friendlyEffectsByAffectedFit = buildRemoteEffects(fitById, importResult.friendlyFitEffects)
        val hostileEffectsByAffectedFit = buildRemoteEffects(fitById, importResult.hostileFitEffects)

        for (fit in fits) {
            // The effect maps are keyed by the original instances in fits, so they are looked up
            // with fit, and the copy replaces it in fitById.
            fitById[fit.id!!] = fit.copy(
                times = StoredFit.FitTimes.Unchanged,
                commandEffects = commandEffectsByAffectedFit[fit] ?: listOf(),
                hostileEffects = hostileEffectsByAffectedFit[fit] ?: listOf(),
                friendlyEffects = friendlyEffectsByAffectedFit[fit] ?: listOf()
            )
        }

        for (fit in fitById.values) {
            val id = repo.addFit(fit)
            val handle = FitHandleImpl(fit)
            handles.add(handle)
            handleById[id] = handle
            for (listener in this.changeListeners) {
                listener.onFitAdded(handle)
            }
        }
        // Bumped once for the whole import rather than once per fit.
        _handlesKey += 1
    }

    suspend fun duplicate(fitHandle: FitHandle, name: String, tags: List<String> = fitHandle.requireStoredFit().tags): FitHandle {
        return add(fitHandle.requireStoredFit().copy(
            times = StoredFit.FitTimes.NewFit,
            id = null,
            name = name,
            tags = tags
        ))
    }

    suspend fun setName(handle: FitHandle, name: String) {
        replaceStoredFit(handle) { it.copy(times = StoredFit.FitTimes.Unchanged, name = name) }
        _handlesKey += 1

        for (listener in changeListeners) {
            listener.onFitNameChanged(handle)
        }
    }

    suspend fun setTags(handle: FitHandle, tags: List<String>) {
        replaceStoredFit(handle) { it.copy(times = StoredFit.FitTimes.Unchanged, tags = tags) }
        _handlesKey += 1

        for (listener in changeListeners) {
            listener.onFitTagsChanged(handle)
        }
    }

    suspend fun setSkillSet (handles: Collection<FitHandle>, skillSetHandle: SkillSetHandle?) {
        // Only fits already loaded into the engine are changed here. Unloaded fits read skillSetId
        // from their StoredFit when they are loaded.
        val engineFits = handles.mapNotNull { (it as FitHandleImpl).engineFit }
        if (engineFits.isNotEmpty()) {
            val engineSkillSet = IxlavikContext.skillSets.engineSkillSetOf(skillSetHandle)
            fittingEngine.modify {
                for (engineFit in engineFits) {
                    setSkillSet(engineFit, engineSkillSet)
                }
            }
        }

        for (handle in handles) {
            replaceStoredFit(handle) { it.copy(times = StoredFit.FitTimes.Unchanged, skillSetId = skillSetHandle?.skillSetId) }
        }
    }

    suspend fun setSkillSet (handle: FitHandle, skillSetHandle: SkillSetHandle?) {
        setSkillSet(listOf(handle), skillSetHandle)
    }

    suspend fun setFlagship (fit: Fit, value: Boolean) {
        ixlavik.fits.setFlagship(fit, value)
        save(fit)
    }

    private suspend fun save (fit: Fit) {
        replaceStoredFit(this.handleOf(fit)) {
            // Remote effects are stored by fit id, so every engine fit they reference must have a
            // registered handle.
            it.withUpdatesFrom(fit, StoredFit.FitTimes.ModifiedFit) { f -> handleByEngineFit[f]!!.fitId }
        }
    }

    suspend fun delete (handles: Collection<FitHandle>) {
        repo.deleteFits(handles.mapNotNull { it.storedFit })
        this.handles.removeAll(handles.toSet())
        handleById -= handles.mapTo (mutableSetOf()) { it.fitId }

        val deletedHandles = handles.map { it as FitHandleImpl }
        val deletedFits = deletedHandles.mapNotNullTo (mutableSetOf()) { it.engineFit }
        // Deleted engine fits stop being mapped before the engine removes them.
        handleByEngineFit -= deletedFits
        val affectedFits = mutableSetOf<Fit>()

        fittingEngine.modify {
            for (deletedFit in deletedFits) {
                // remove returns the other fits that changed because of the removal, for example
                // those that lost a remote effect from the deleted fit.
                affectedFits += remove(deletedFit)
            }
        }

        // Listeners run before the handles are cleared, so they can still read storedFit and
        // engineFit of the deleted handles.
        for (listener in this.changeListeners)
            listener.onFitsDeleted(handles, affectedFits)

        for (handle in deletedHandles) {
            handle.storedFit = null
            handle.engineFit = null
        }
        _handlesKey += 1
    }

    suspend fun engineFitOf(handle: FitHandle): Fit {
        return this.engineFitOfOrNull(handle)
            ?: throw IllegalStateException("Fit has been deleted or ship type no longer exists")
    }

    suspend fun engineFitOfOrNull(handle: FitHandle): Fit? {
        loadedEngineFitOf(handle)?.let { return it }

        // Double-checked locking: another caller may have loaded the fit while this one waited for
        // the mutex. The return inside withLock returns from the function and releases the lock.
        return engineFitLoadingMutex.withLock {
            loadedEngineFitOf(handle)?.let { return it }

            val storedFit =
                (handle as FitHandleImpl).storedFit ?: return null
            // Returns null when the ship type of the stored fit can no longer be loaded.
            loadInto(storedFit, fittingEngine)
        }
    }

    fun loadedEngineFitOf(handle: FitHandle): Fit? =
        (handle as FitHandleImpl).engineFit

    @Composable
    fun rememberEngineFitOf(handle: FitHandle?, onError: (Throwable) -> Unit = { throw it }): Fit? {
        if (handle == null)
            return null

        val fitState = remember { mutableStateOf<Fit?>(null) }

        val loaded = loadedEngineFitOf(handle)
        if (loaded != null) {
            fitState.value = loaded
            return loaded
        }

        // The launched effect always calls the latest onError without restarting when the lambda
        // changes.
        val currentOnError by rememberUpdatedState(onError)
        LaunchedEffect(handle) {
            val loadedFit = try {
                engineFitOf(handle)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                currentOnError(e)
                null
            }
            fitState.value = loadedFit
        }

        return fitState.value
    }

    fun storedFitOf(handle: FitHandle): StoredFit {
        return (handle as FitHandleImpl).requireStoredFit()
    }

    fun handleOf(fit: Fit): FitHandle {
        return handleOfOrNull(fit)
            ?: throw IllegalStateException("No fit handle exists for $fit")
    }

    fun handleOfOrNull(fit: Fit): FitHandle? =
        handleByEngineFit[fit]

    fun handleById(id: Int): FitHandle? =
        handleById[id]

    private suspend fun loadInto(storedFit: StoredFit, fittingEngine: FittingEngine): Fit? {
        val id = storedFit.id!!
        val fitHandle = handleById[id]!!

        // The fit itself and all the fits it depends on, transitively
        val fitHandles = fitHandle.bfsSequence { handle ->
            val dependentFit = (handle as FitHandleImpl).storedFit ?: return@bfsSequence emptyList()
            (dependentFit.commandEffects + dependentFit.friendlyEffects + dependentFit.hostileEffects)
                .mapNotNull { handleById[it.fitId] }
        }.toSet()
        // Fits that are already loaded are reused, so only the missing ones in the dependency
        // graph are created.
        val fitById = mutableMapOf<Int, Fit>()
        val fitHandlesToLoad = mutableListOf<FitHandle>()
        for (it in fitHandles) {
            val engineFit = (it as FitHandleImpl).engineFit
            if (engineFit == null) {
                fitHandlesToLoad += it
            } else {
                fitById[it.fitId] = engineFit
            }
        }
        // Skill sets are resolved before entering the engine modification block.
        val skillSetByFitId = hashMapOf<Int, SkillSet>()
        for (it in fitHandlesToLoad) {
            val skillSetHandle = (it as FitHandleImpl).requireStoredFit().skillSetId?.let {
                IxlavikContext.skillSets.handleByIdOrNull(it)
            }
            skillSetByFitId[it.fitId] = IxlavikContext.skillSets.engineSkillSetOf(skillSetHandle)
        }

        fittingEngine.modify {
            for (it in fitHandlesToLoad) {
                val fitToLoad = it.requireStoredFit()
                val skillSet = skillSetByFitId[it.fitId]

                val engineFit = with(fittingEngine.eveData) {
                    loadFitSelfEffects(fitToLoad, skillSet)
                } ?: continue
                fitById[it.fitId] = engineFit
            }

            // Second pass: apply the effects from dependency fits, now that all the fits are loaded
            for (it in fitHandlesToLoad) {
                val engineFit = fitById[it.fitId] ?: continue

                val fitToLoad = it.requireStoredFit()
                loadFitEffectsFromDependencyFits(fitToLoad, engineFit, fitById)
            }
        }

        // Handles are updated only after the engine modification completes, so a failed load
        // leaves no half-registered fits.
        for (it in fitHandlesToLoad) {
            val engineFit = fitById[it.fitId] ?: continue
            (it as FitHandleImpl).engineFit = engineFit
            handleByEngineFit[engineFit] = it
        }

        return fitById[id]
    }

    /**
     * Every fit changed through the scope is written back to the repository after the block.
     */
    suspend fun <T> modifyAndSave(silent: Boolean = false, block: FittingEngine.ModificationScope.() -> T): T {
        var capturedScope: FitSavingModificationScope? = null

        val result: T
        try {
            result = fittingEngine.modify(silent) {
                val scope = FitSavingModificationScope(this@FitsContext.fittingEngine, this)
                capturedScope = scope
                block(scope)
            }
        } catch (e: Throwable) {
            capturedScope?.let {
                for (fit in it.modifiedFits) {
                    save(fit)
                }
            }
            throw e
        }

        capturedScope?.let {
            for (fit in it.modifiedFits) {
                save(fit)
            }
        }

        return result
    }

    suspend fun <T> withTemporaryFit (shipType: ShipType, block: suspend TempFittingScope.() -> T): T {
        val temp = makeTempFittingScope(shipType)
        // The temporary fit is disposed even if the block throws or is cancelled.
        try {
            return block(temp)
        } finally {
            temp.dispose();
        }
    }

    @Composable
    fun rememberTempFittingScope (key: Any?, shipType: ShipType): TempFittingScope {
        // A new scope is created when key or shipType changes. The DisposableEffect disposes the
        // previous one.
        val fit = remember(key, shipType) { makeTempFittingScope(shipType) }
        DisposableEffect(fit) {
            onDispose { fit.dispose() }
        }

        return fit
    }

    fun makeTempFittingScope(shipType: ShipType): TempFittingScope {
        return TempFittingScope(fittingEngine, shipType)
    }
}
