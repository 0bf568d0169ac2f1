/*
 * Keeps a Compose-observable list of fit handles in step with the fitting repository, and turns
 * stored fits into fitting-engine fits only when something asks for one. Each handle holds its
 * stored fit and, once loaded, its engine fit; three lookups (by position, by id, by engine fit)
 * and a counter key must all be updated together whenever fits are added, renamed or deleted.
 * Loading a fit also loads every fit it draws remote effects from, in two passes inside one engine
 * modification: each fit's own items first, then the effects between fits. Changes made through
 * modifyAndSave are written back to storage, and listeners are told about additions, renames, tag
 * changes and deletions after the shared state has been updated.
 */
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
import androidx.compose.runtime.toMutableStateList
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
import ixlavik.utils.bfsSequence
import eve.data.Attribute
import eve.data.EveData
import eve.data.EveItemType
import eve.data.Mutaplasmid
import eve.data.types.DroneType
import eve.data.types.ModuleType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Subsystem
import ixlavik.storage.AdaptationCyclesExtraAttribute
import ixlavik.storage.SpoolupCyclesExtraAttribute
import ixlavik.storage.StoredFit.StoredDamageEffect
import ixlavik.storage.StoredFit.StoredDroneGroup
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.utils.printlnErr

/**
 * Owns the only handle objects for the repository's fits, so handles can be compared by identity
 * across the app.
 */
class FitsContext(private val repo: FittingRepository, private val fittingEngine: FittingEngine) {
    /**
     * Public as a read-only list, but the backing field is a snapshot state list, so composables
     * that read it recompose when handles are inserted or removed; it starts sorted by fit id.
     */
    val handles: List<FitHandle>
        field = repo.fits
            .sortedBy { it.id }
            .map { FitHandleImpl(it) }
            .toMutableStateList()

    /**
     * Must always hold the same handles as the list above; add, addImportedFits and delete update
     * both.
     */
    private val handleById: MutableMap<Int, FitHandle> = handles.associateBy { it.fitId }.toMutableMap()
    /**
     * Serializes engine-fit loading so two coroutines asking for the same fit, or for fits that
     * share dependencies, don't load it twice.
     */
    private val engineFitLoadingMutex = Mutex()

    /**
     * Turns imported remote effects into stored ones, grouped by the fit they act on; an effect is
     * dropped when either of its fits is not in fitById, and the map is keyed by the exact
     * StoredFit objects found in fitById.
     */
    private fun buildRemoteEffects(fitById: Map<Int, StoredFit>, importedEffects: List<ImportedRemoteFitEffect>): Map<StoredFit,  List<StoredFit.StoredRemoteEffect>> = importedEffects.mapNotNull { effect ->
        val affectingFit = fitById[effect.affectingFit.id] ?: return@mapNotNull  null
        val fitToAffect = fitById[effect.affectedFit.id] ?: return@mapNotNull  null

        // The stored effect refers to the affecting fit only by id, so that fit must already have
        // an id assigned.
        fitToAffect to StoredFit.StoredRemoteEffect(affectingFit.id!!, effect.enabled)
    }.groupBy({ it.first }, { it.second })

    /**
     * All callbacks default to doing nothing, so a listener overrides only the events it needs.
     */
    interface ChangeListener {
        fun onFitAdded (fitHandle: FitHandle) { }
        fun onFitNameChanged (fitHandle: FitHandle) { }
        fun onFitTagsChanged (fitHandle: FitHandle) { }
        // affectedFits are the fits that the engine reported as affected when the deleted fits
        // were removed.
        suspend fun onFitsDeleted (deletedFitHandles: Collection<FitHandle>, affectedFits: Collection<Fit>) { }
    }

    /**
     * Bumped after any change to the handle list or to a fit's name or tags, giving composables a
     * cheap key that changes when the list's visible contents do.
     */
    private var _handlesKey by mutableIntStateOf(0)

    private val changeListeners = mutableListOf<ChangeListener>()

    /**
     * Filled by loadInto and trimmed by delete; save relies on it to map engine fits back to fit
     * ids.
     */
    private val handleByEngineFit = mutableMapOf<Fit, FitHandle>()

    fun addChangeListener (listener: ChangeListener) {
        changeListeners += listener;
    }

    val handlesKey: Any get() = _handlesKey

    /**
     * Swaps a handle's stored fit for a transformed copy; the repository is written first, so if
     * updateFit throws the handle keeps its old stored fit.
     */
    private suspend fun replaceStoredFit(
        fitHandle: FitHandle,
        update: (StoredFit) -> StoredFit
    ) {
        val existing = (fitHandle as FitHandleImpl).requireStoredFit()
        val updated = update(existing)
        repo.updateFit(existing, updated)
        fitHandle.storedFit = updated
    }

    /**
     * New fits start with the hull's default tactical mode and default subsystems, each null for
     * hulls without them.
     */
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

    /**
     * Persists the fit, then inserts its handle at the sorted position, registers it by id and
     * notifies listeners.
     */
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

    /**
     * Ids are assigned to all imported fits before anything is stored, so remote effects between
     * fits of the same import can refer to each other's ids.
     */
    suspend fun addImportedFits(importResult: FitsImportResult, fits: Collection<StoredFit>) {
        val fitById = mutableMapOf<Int, StoredFit>()
        for (addedFit in fits) {
            // The later fit.id!! calls rely on assignFitId setting the id on the fit object it is
            // given.
            fitById[repo.assignFitId(addedFit)] = addedFit
        }

        // These maps are built before fitById's values are replaced below, so they are keyed by
        // the same objects that the loop over fits looks up.
        val commandEffectsByAffectedFit = buildRemoteEffects(fitById, importResult.commandFitEffects)
        val friendlyEffectsByAffectedFit = buildRemoteEffects(fitById, importResult.friendlyFitEffects)
        val hostileEffectsByAffectedFit = buildRemoteEffects(fitById, importResult.hostileFitEffects)

        // Each fit is replaced by a copy carrying its remote effects; FitTimes.Unchanged keeps the
        // imported timestamps.
        for (fit in fits) {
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
            // Imported handles are appended at the end of the list rather than inserted by id.
            handles.add(handle)
            handleById[id] = handle
            for (listener in this.changeListeners) {
                listener.onFitAdded(handle)
            }
        }
        // Bumped once for the whole import rather than once per fit.
        _handlesKey += 1
    }

    /**
     * Clearing the id makes add store the copy as a new fit with its own id; NewFit marks its
     * times as those of a fresh fit.
     */
    suspend fun duplicate(fitHandle: FitHandle, name: String, tags: List<String> = fitHandle.requireStoredFit().tags): FitHandle {
        return add(fitHandle.requireStoredFit().copy(
            times = StoredFit.FitTimes.NewFit,
            id = null,
            name = name,
            tags = tags
        ))
    }

    /**
     * Renaming doesn't touch the engine fit; FitTimes.Unchanged keeps the stored timestamps.
     */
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

    /**
     * Only fits that are already loaded get the new skill set in the engine; the others pick it up
     * from skillSetId when loadInto loads them.
     */
    suspend fun setSkillSet (handles: Collection<FitHandle>, skillSetHandle: SkillSetHandle?) {
        val engineFits = handles.mapNotNull { (it as FitHandleImpl).engineFit }
        if (engineFits.isNotEmpty()) {
            // A null handle is passed on as is, and engineSkillSetOf decides which skill set that
            // means.
            val engineSkillSet = IxlavikContext.skillSets.engineSkillSetOf(skillSetHandle)
            fittingEngine.modify {
                for (engineFit in engineFits) {
                    setSkillSet(engineFit, engineSkillSet)
                }
            }
        }

        // Every handle's stored skill set id is updated, loaded or not; a null handle stores a
        // null id.
        for (handle in handles) {
            replaceStoredFit(handle) { it.copy(times = StoredFit.FitTimes.Unchanged, skillSetId = skillSetHandle?.skillSetId) }
        }
    }

    suspend fun setSkillSet (handle: FitHandle, skillSetHandle: SkillSetHandle?) {
        setSkillSet(listOf(handle), skillSetHandle)
    }

    /**
     * The flag lives in the engine fit's extras, so it is set there first and then saved.
     */
    suspend fun setFlagship (fit: Fit, value: Boolean) {
        fit.isFlagship = value
        save(fit)
    }

    /**
     * Copies the engine fit's current state into its stored fit and marks it modified.
     */
    private suspend fun save (fit: Fit) {
        replaceStoredFit(this.handleOf(fit)) {
            // Other fits the engine fit refers to are stored by their ids, so each of them must
            // have a handle in handleByEngineFit; the !! throws otherwise.
            it.withUpdatesFrom(fit, StoredFit.FitTimes.ModifiedFit) { f -> handleByEngineFit[f]!!.fitId }
        }
    }

    /**
     * Storage is updated first, then the handle lookups, then the engine, so listeners see the
     * fits already gone from the list.
     */
    suspend fun delete (handles: Collection<FitHandle>) {
        repo.deleteFits(handles.mapNotNull { it.storedFit })
        this.handles.removeAll(handles.toSet())
        handleById -= handles.mapTo (mutableSetOf()) { it.fitId }

        val deletedHandles = handles.map { it as FitHandleImpl }
        val deletedFits = deletedHandles.mapNotNullTo (mutableSetOf()) { it.engineFit }
        handleByEngineFit -= deletedFits
        val affectedFits = mutableSetOf<Fit>()

        // remove returns the fits it affected, which are collected across all deleted fits and
        // passed to listeners.
        fittingEngine.modify {
            for (deletedFit in deletedFits) {
                affectedFits += remove(deletedFit)
            }
        }

        for (listener in this.changeListeners)
            listener.onFitsDeleted(handles, affectedFits)

        // Handle fields are cleared only after the listeners run, so listeners can still read the
        // deleted fits; afterwards requireStoredFit on these handles fails and loading returns
        // null.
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

    /**
     * Returns null when the handle's fit has been deleted or when loadInto can't build it, for
     * example because its ship type id is unknown.
     */
    suspend fun engineFitOfOrNull(handle: FitHandle): Fit? {
        loadedEngineFitOf(handle)?.let { return it }

        // Double-checked: another coroutine may have loaded the fit while this one waited for the
        // lock, so it is looked up again before loading.
        return engineFitLoadingMutex.withLock {
            // withLock is inline, so this return leaves engineFitOfOrNull directly and the mutex
            // is still released.
            loadedEngineFitOf(handle)?.let { return it }

            val storedFit =
                (handle as FitHandleImpl).storedFit ?: return null
            loadInto(storedFit, fittingEngine)
        }
    }

    /**
     * Never loads; null just means not loaded yet, or deleted.
     */
    fun loadedEngineFitOf(handle: FitHandle): Fit? =
        (handle as FitHandleImpl).engineFit

    @Composable
    fun rememberEngineFitOf(handle: FitHandle?, onError: (Throwable) -> Unit = { throw it }): Fit? {
        if (handle == null)
            return null

        // Keyed by the handle, so switching handles starts again from null rather than showing the
        // previous fit.
        val fitState = remember(handle) { mutableStateOf<Fit?>(null) }

        val loaded = loadedEngineFitOf(handle)
        if (loaded != null) {
            // Kept in the state too, so the state matches what this call returned.
            fitState.value = loaded
            return loaded
        }

        // Lets the coroutine call the latest onError without restarting the load when the lambda
        // changes.
        val currentOnError by rememberUpdatedState(onError)
        LaunchedEffect(handle) {
            val loadedFit = try {
                engineFitOf(handle)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // The default onError rethrows, which fails the effect's coroutine; a custom one
                // leaves the result null.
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

    /**
     * Must run under engineFitLoadingMutex, as engineFitOfOrNull does; it loads the requested fit
     * together with every fit that is not yet loaded among those it takes remote effects from,
     * directly or through others.
     */
    private suspend fun loadInto(storedFit: StoredFit, fittingEngine: FittingEngine): Fit? {
        val id = storedFit.id!!
        val fitHandle = handleById[id]!!

        // The fit itself and all the fits it depends on, transitively
        val fitHandles = fitHandle.bfsSequence(childrenOf = { handle ->
            val dependentFit = (handle as FitHandleImpl).storedFit ?: return@bfsSequence emptyList()
            (dependentFit.commandEffects + dependentFit.friendlyEffects + dependentFit.hostileEffects)
                .mapNotNull { handleById[it.fitId] }
        }).toSet()
        // Fits that are already loaded go straight into fitById, so effects from them can be
        // applied without loading them again.
        val fitById = mutableMapOf<Int, Fit>()
        val fitHandlesToLoad = mutableListOf<FitHandle>()
        for (handle in fitHandles) {
            val engineFit = (handle as FitHandleImpl).engineFit
            if (engineFit == null) {
                fitHandlesToLoad += handle
            } else {
                fitById[handle.fitId] = engineFit
            }
        }
        // Skill sets are resolved before entering the engine modification; a missing or unknown
        // skill set id gives a null handle.
        val skillSetByFitId = hashMapOf<Int, SkillSet>()
        for (handle in fitHandlesToLoad) {
            val skillSetHandle = (handle as FitHandleImpl).requireStoredFit().skillSetId?.let {
                IxlavikContext.skillSets.handleByIdOrNull(it)
            }
            skillSetByFitId[handle.fitId] = IxlavikContext.skillSets.engineSkillSetOf(skillSetHandle)
        }

        // Both passes run in one modification, so no engine fit is ever seen with only part of its
        // effects.
        fittingEngine.modify {
            for (handle in fitHandlesToLoad) {
                val fitToLoad = handle.requireStoredFit()
                val skillSet = skillSetByFitId[handle.fitId]

                val engineFit = with(fittingEngine.eveData) {
                    loadFitSelfEffects(fitToLoad, skillSet)
                } ?: continue
                fitById[handle.fitId] = engineFit
            }

            // Second pass: apply the effects from dependency fits, now that all the fits are loaded
            for (handle in fitHandlesToLoad) {
                // Fits whose ship type was unknown in the first pass are missing here and stay
                // unloaded.
                val engineFit = fitById[handle.fitId] ?: continue

                val fitToLoad = handle.requireStoredFit()
                loadFitEffectsFromDependencyFits(fitToLoad, engineFit, fitById)
            }
        }

        // Handles are registered only after the modification has completed.
        for (handle in fitHandlesToLoad) {
            val engineFit = fitById[handle.fitId] ?: continue
            (handle as FitHandleImpl).engineFit = engineFit
            handleByEngineFit[engineFit] = handle
        }

        // Null when the requested fit itself couldn't be built.
        return fitById[id]
    }

    /**
     * Wraps the engine's scope in one that records the fits it changes, then saves each of them.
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
            // Null when modify failed before the block ran, in which case nothing is saved.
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

    /**
     * The temporary scope is disposed even when the block throws or is cancelled.
     */
    suspend fun <T> withTemporaryFit (shipType: ShipType, block: suspend TempFittingScope.() -> T): T {
        val scope = makeTempFittingScope(shipType)
        try {
            return block(scope)
        } finally {
            scope.dispose();
        }
    }

    /**
     * A new scope is made whenever the key or ship type changes; DisposableEffect keyed by the
     * scope disposes the old one then, and the current one when the composable leaves.
     */
    @Composable
    fun rememberTempFittingScope (key: Any?, shipType: ShipType): TempFittingScope {
        val scope = remember(key, shipType) { makeTempFittingScope(shipType) }
        DisposableEffect(scope) {
            onDispose { scope.dispose() }
        }

        return scope
    }

    fun makeTempFittingScope(shipType: ShipType): TempFittingScope {
        return TempFittingScope(fittingEngine, shipType)
    }
}

private inline val FitHandle.impl: FitHandleImpl
  get() = this as FitHandleImpl

/**
 * Looks up the item type with the given id, reporting an error if there is no such type.
 */
private inline fun <T : EveItemType> obtainItemType(itemTypeId: Int, itemTypeName: String, itemById: (Int) -> T?): T? {
  // Callers treat null as an item to skip, so an unknown type id leaves a fit without that item
  // instead of failing the load.
  return itemById(itemTypeId).also {
    if (it == null) printlnErr("FitsContext", "Unknown $itemTypeName type id: $itemTypeId")
  }
}

/**
 * The first loading pass: builds a fit from its own stored items only, and returns null when the
 * ship type is unknown.
 */
context(eveData: EveData)
internal fun ModificationScope.loadFitSelfEffects(storedFit: StoredFit, skillSet: SkillSet?): Fit? {
  val scope = this
  val shipType = obtainItemType(storedFit.shipTypeId, "ship", eveData::shipTypeOrNull) ?: return null
  val fit = scope.newFit(shipType, skillSet)

  // Only ships with a pilot security status take one; a missing stored value becomes 0.0.
  if (fit.ship.pilotSecurityStatus != null) fit.ship.setPilotSecurityStatus(scope, storedFit.securityStatus?.toDouble() ?: 0.0)
  fit.isFlagship = storedFit.isFlagship

  // Uses the stored mode, or else the hull's default; if there is neither, run returns early and
  // no mode is set.
  if (shipType.hasTacticalModes) run {
    applyTacticalMode(fit, eveData, scope, storedFit.tacticalMode ?: eveData.defaultStoredTacticalMode(shipType) ?: return@run)
  }

  val storedSubsystems = storedFit.subsystems
  if (shipType.usesSubsystems && storedSubsystems != null) {
    applySubsystems(fit, eveData, scope, storedSubsystems)
  }

  // Add fit's main body items.
  addRack(fit, scope, eveData, storedFit.highSlotRack)
  addRack(fit, scope, eveData, storedFit.medSlotRack)
  addRack(fit, scope, eveData, storedFit.lowSlotRack)
  addRack(fit, scope, eveData, storedFit.rigs)

  // Add fit's drone groups.
  for (storedDroneGroup in storedFit.droneGroups) addDroneGroup(fit, scope, eveData, storedDroneGroup)

  // Add fit's cargo.
  for (storedCargoItem in storedFit.cargoItems) addCargoItem(fit, eveData, scope, storedCargoItem)

  // Add fit's implants and boosters.
  for (storedImplant in storedFit.implants) addImplant(fit, eveData, scope, storedImplant)
  for (storedBooster in storedFit.boosters) addBooster(fit, eveData, scope, storedBooster)

  // Add fit's environment.
  for (storedEnvironment in storedFit.environments) addEnvironment(fit, eveData, scope, storedEnvironment)

  // Add fit's local effect sources.
  for (storedEffect in storedFit.moduleEffects) addModuleEffect(fit, scope, eveData, storedEffect)
  for (storedEffect in storedFit.droneEffects) addDroneEffect(fit, scope, eveData, storedEffect)
  for (storedIncomingDamageEffect in storedFit.incomingDamageEffects) addNonFitIncomingDamageEffect(
    fit,
    scope,
    eveData,
    storedIncomingDamageEffect,
  )

  return fit
}

/**
 * The second loading pass; every fit named by a stored effect must already be in fitById, and
 * effects from fits absent from it are skipped.
 */
internal fun ModificationScope.loadFitEffectsFromDependencyFits(
  storedFit: StoredFit,
  fit: Fit,
  fitById: Map<Int, Fit>,
) {
  val scope = this
  // Skips the loops for fits with no remote or incoming damage effects.
  if (storedFit.commandEffects.isEmpty() &&
    storedFit.hostileEffects.isEmpty() &&
    storedFit.friendlyEffects.isEmpty() &&
    storedFit.incomingDamageEffects.isEmpty()
  ) return

  // Add fit's external effects.
  for (storedCommandEffect in storedFit.commandEffects) {
    val commandingFit = fitById[storedCommandEffect.fitId] ?: continue
    val commandEffect = scope.addCommandEffect(fit, commandingFit)
    scope.setEnabled(commandEffect, storedCommandEffect.enabled)
  }
  for (storedHostileEffect in storedFit.hostileEffects) {
    val hostileFit = fitById[storedHostileEffect.fitId] ?: continue
    val hostileEffect = scope.addHostileEffect(fit, hostileFit)
    scope.setEnabled(hostileEffect, storedHostileEffect.enabled)
  }
  for (storedFriendlyEffect in storedFit.friendlyEffects) {
    val friendlyFit = fitById[storedFriendlyEffect.fitId] ?: continue
    val friendlyEffect = scope.addFriendlyEffect(fit, friendlyFit)
    scope.setEnabled(friendlyEffect, storedFriendlyEffect.enabled)
  }
  // index is the position in the whole incoming damage list, other kinds included; for
  // [PureDamage, Fit], the fit's damage effect gets index 1.
  for ((index, storedIncomingDamageEffect) in storedFit.incomingDamageEffects.withIndex()) when (storedIncomingDamageEffect) {
    is StoredDamageEffect.Fit -> {
      val damagingFit = fitById[storedIncomingDamageEffect.sourceFitId] ?: continue
      val damageEffect = scope.addDamageEffect(fit, storedIncomingDamageEffect.amount, damagingFit, index)
      scope.setEnabled(damageEffect, storedIncomingDamageEffect.enabled)
    }

    is StoredDamageEffect.Ammo,
    is StoredDamageEffect.DroneGroup,
    is StoredDamageEffect.PureDamage,
      -> {}
  }
}

// Whether the fit is marked as a flagship; kept in the fit's extras.
var Fit.isFlagship: Boolean
  get() = extras["flagship"] == true
  set(value) {
    extras["flagship"] = value
  }

/**
 * An unknown tactical mode id is logged and the fit keeps the mode it got when created.
 */
private fun applyTacticalMode(
  fit: Fit,
  eveData: EveData,
  scope: ModificationScope,
  storedTacticalMode: StoredFit.StoredTacticalMode
) {
  obtainItemType(storedTacticalMode.itemId, "tactical mode", eveData::tacticalModeTypeOrNull)?.let { tacticalModeType ->
    scope.setTacticalMode(fit, tacticalModeType)
  }
}

/**
 * Sets one subsystem of each kind, in the order of the enum's entries.
 */
private fun applySubsystems(
  fit: Fit,
  eveData: EveData,
  scope: ModificationScope,
  subsystems: ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>
) {
  // Kinds before an unknown subsystem have already been set when the loop stops.
  for (kind in SubsystemType.Kind.entries) {
    val storedSubsystem = subsystems[kind]
    // Stop at the first unknown subsystem type.
    val subsystemType = obtainItemType(storedSubsystem.itemId, "subsystem", eveData::subsystemTypeOrNull) ?: return
    scope.setSubsystem(fit, subsystemType)
  }
}

/**
 * Without a mutation the base type is returned unchanged; otherwise mutate receives the
 * mutaplasmid and the stored values keyed by attribute.
 */
private fun <T : EveItemType> T.mutatedWith(
  eveData: EveData,
  mutation: StoredFit.StoredMutation?,
  mutate: (EveData, baseType: T, mutaplasmid: Mutaplasmid, newAttributeValues: Map<Attribute<*>, Double>) -> T
): T {
  if (mutation == null) return this

  val mutaplasmid = eveData.mutaplasmid(mutation.mutaplasmidId)
  // If an attribute id appears twice, associate keeps the last value.
  val newAttributeValues = mutation.attributeIdsAndValues.associate { (attrId, value) ->
    eveData.attributes[attrId] to value
  }
  return mutate(eveData, this, mutaplasmid, newAttributeValues)
}

private fun StoredModule.moduleTypeOrNull(eveData: EveData): ModuleType? =
  obtainItemType(itemId, "module", eveData::moduleTypeOrNull)
    ?.mutatedWith(eveData, mutation) { data, baseType, mutaplasmid, newAttributeValues ->
      with(data) { baseType.mutatedWithDefaultName(mutaplasmid, newAttributeValues) }
    }

/**
 * Applies enabled state, module state and charge before the extra attributes; an unknown charge id
 * leaves the module without a charge.
 */
private fun Module.configureFrom(scope: ModificationScope, eveData: EveData, storedModule: StoredModule) {
  val chargeType = storedModule.chargeId?.let { chargeId ->
    obtainItemType(chargeId, "charge", eveData::chargeTypeOrNull)
  }
  scope.setEnabled(this, storedModule.enabled)
  scope.setState(this, storedModule.state)
  if (chargeType != null) scope.setCharge(this, chargeType)

  var extraAttributes = storedModule.extraAttributes
  if (spoolupCyclesProperty != null && extraAttributes.none { it is SpoolupCyclesExtraAttribute }) {
    // Default to the maximum spoolup cycles when none are stored
    extraAttributes = extraAttributes + SpoolupCyclesExtraAttribute.MAX
  }
  if (adaptationCyclesProperty != null && extraAttributes.none { it is AdaptationCyclesExtraAttribute }) {
    // Same as above, but for adaptation cycles
    extraAttributes = extraAttributes + AdaptationCyclesExtraAttribute.MAX
  }

  // Each extra attribute applies itself through the scope, including any maximum defaults added
  // above.
  for (extraAttribute in extraAttributes) {
    extraAttribute.applyTo(scope, this)
  }
}

/**
 * Each module is fitted at its position in the rack, so empty slots keep their place: [A, null, B]
 * fits A at 0 and B at 2.
 */
private fun addRack(fit: Fit, scope: ModificationScope, eveData: EveData, modules: List<StoredModule?>) {
  for ((index, storedModule) in modules.withIndex()) {
    val moduleType = storedModule?.moduleTypeOrNull(eveData) ?: continue
    val fittedModule = scope.fitModule(fit, moduleType, index)
    fittedModule.configureFrom(scope, eveData, storedModule)
  }
}

private fun StoredDroneGroup.droneTypeOrNull(eveData: EveData): DroneType? =
  obtainItemType(itemId, "drone", eveData::droneTypeOrNull)
    ?.mutatedWith(eveData, mutation) { data, baseType, mutaplasmid, newAttributeValues ->
      with(data) { baseType.mutatedWithDefaultName(mutaplasmid, newAttributeValues) }
    }

/**
 * An unknown drone type drops the whole group; otherwise its size and active flag are restored.
 */
private fun addDroneGroup(fit: Fit, scope: ModificationScope, eveData: EveData, storedDroneGroup: StoredDroneGroup) {
  val droneType = storedDroneGroup.droneTypeOrNull(eveData) ?: return
  val droneGroup = scope.addDroneGroup(fit, droneType, storedDroneGroup.size)
  scope.setActive(droneGroup, storedDroneGroup.active)
}

/**
 * Unknown cargo item types are logged and skipped.
 */
private fun addCargoItem(fit: Fit, eveData: EveData, scope: ModificationScope, cargoItem: StoredFit.StoredCargoItem) {
  obtainItemType(cargoItem.itemId, "cargo item", eveData::cargoItemTypeOrNull)?.let {
    scope.addCargoItem(fit, it, cargoItem.amount)
  }
}

/**
 * Implant types are looked up through implantTypes; unknown ids are skipped.
 */
private fun addImplant(fit: Fit, eveData: EveData, scope: ModificationScope, implant: StoredFit.StoredImplant) {
  obtainItemType(implant.itemId, "implant", eveData.implantTypes::getOrNull)?.let {
    val fittedImplant = scope.fitImplant(fit, it)
    scope.setEnabled(fittedImplant, implant.enabled)
  }
}

/**
 * Every side effect of the booster type is set explicitly: active only when its penalized
 * attribute's id is in the stored set, otherwise inactive.
 */
private fun addBooster(fit: Fit, eveData: EveData, scope: ModificationScope, storedBooster: StoredFit.StoredBooster) {
  obtainItemType(storedBooster.itemId, "booster", eveData::boosterTypeOrNull)?.let { boosterType ->
    val addedBooster = scope.fitBooster(fit, boosterType)
    scope.setEnabled(addedBooster, storedBooster.enabled)
    for (sideEffect in addedBooster.type.sideEffects) {
      val active = sideEffect.penalizedAttribute.id in storedBooster.activeSideEffectPenalizedAttributeIds
      scope.setSideEffectActive(addedBooster, sideEffect, active)
    }
  }
}

private fun addEnvironment(
  fit: Fit,
  eveData: EveData,
  scope: ModificationScope,
  environment: StoredFit.StoredEnvironment
) {
  obtainItemType(environment.itemId, "environment", eveData::environmentTypeOrNull)?.let { environmentType ->
    val addedEnvironment = scope.addEnvironment(fit, environmentType)
    scope.setEnabled(addedEnvironment, environment.enabled)
  }
}

/**
 * A module effect is configured from the same stored module data as a fitted module; if
 * addModuleEffect returns null, configuration is skipped.
 */
private fun addModuleEffect(fit: Fit, scope: ModificationScope, eveData: EveData, storedModule: StoredModule) {
  val moduleType = storedModule.moduleTypeOrNull(eveData) ?: return
  scope.addModuleEffect(fit, moduleType)?.module?.configureFrom(scope, eveData, storedModule)
}

/**
 * The stored size and active flag go to the effect's drone group.
 */
private fun addDroneEffect(fit: Fit, scope: ModificationScope, eveData: EveData, droneGroup: StoredDroneGroup) {
  val droneType = droneGroup.droneTypeOrNull(eveData) ?: return
  val droneEffect = scope.addDroneEffect(fit, droneType, droneGroup.size)
  scope.setActive(droneEffect.droneGroup, droneGroup.active)
}

/**
 * Only damage that doesn't come from another fit is added here; damage from a fit waits for
 * loadFitEffectsFromDependencyFits, once all fits exist.
 */
private fun addNonFitIncomingDamageEffect(fit: Fit, scope: ModificationScope, eveData: EveData, effect: StoredDamageEffect) {
  when(effect) {
    is StoredDamageEffect.PureDamage -> scope.addDamageEffect(fit, effect.damageType, effect.damage)

    is StoredDamageEffect.Ammo -> obtainItemType(effect.chargeItemId, "charge", eveData::chargeTypeOrNull)?.let { chargeType ->
      scope.addDamageEffect(fit, effect.amount, chargeType)
    }

    is StoredDamageEffect.DroneGroup -> obtainItemType(effect.droneItemId, "drone", eveData::droneTypeOrNull)?.let { droneType ->
      scope.addDamageEffect(fit, effect.amount, droneType)
    }

    is StoredDamageEffect.Fit -> {}
  }
}

/**
 * The stored form of the default tactical mode of [shipType]; null for hulls without modes.
 */
fun EveData.defaultStoredTacticalMode(shipType: ShipType): StoredFit.StoredTacticalMode? =
  defaultTacticalMode(shipType)?.let(StoredFit::StoredTacticalMode)

/**
 * The default subsystem of each kind for [shipType], which must use subsystems.
 */
fun EveData.defaultSubsystems(shipType: ShipType): ValueByEnum<SubsystemType.Kind, SubsystemType> =
  defaultSubsystemsOrNull(shipType) ?: throw IllegalArgumentException("$shipType does not use subsystems")

/**
 * The fit's subsystem of every kind; null when the ship has no subsystems or lacks one of a kind.
 */
val Fit.requiredSubsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem>?
  get() {
    // Null when the ship has no subsystem map at all.
    val subsystemByKind = subsystemByKind ?: return null
    if (SubsystemType.Kind.entries.any { subsystemByKind[it] == null }) return null
    // The check above ensures every kind has a subsystem, so !! can't fail here.
    return valueByEnum { kind: SubsystemType.Kind -> subsystemByKind[kind]!! }
  }

/**
 * The mutated module type, named as mutated items are by default.
 */
context(eveData: EveData)
fun ModuleType.mutatedWithDefaultName(mutaplasmid: Mutaplasmid, values: Map<Attribute<*>, Double>): ModuleType =
  mutated(mutaplasmid, mutaplasmid.mutatedTypeName, values)

/**
 * The mutated drone type, named as mutated items are by default.
 */
context(eveData: EveData)
fun DroneType.mutatedWithDefaultName(mutaplasmid: Mutaplasmid, values: Map<Attribute<*>, Double>): DroneType =
  mutated(mutaplasmid, mutaplasmid.mutatedTypeName, values)
