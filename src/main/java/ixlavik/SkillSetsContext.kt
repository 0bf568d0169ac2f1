/*
 * Tracks the built-in skill sets, each with every skill at one level, and the user skill sets
 * loaded from the repository into Compose state. Each handle lazily gets its own engine SkillSet
 * from engineSkillSetOf, which is then cached on the handle. Edits update the engine copies first,
 * then the repository, then the handle's stored value. The engine's single default skill set is
 * never swapped out: setDefaultSkillSet overwrites its levels from the chosen handle, and
 * setSkillLevels keeps it in step while that handle is the default. Deleting moves stored fits and
 * engine fits off the set before it is removed.
 */
package ixlavik

import ixlavik.esi.EveSsoTokens
import ixlavik.fitting.SkillSet
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import eve.data.types.SkillType
import eve.esi.models.GetCharactersCharacterIdSkillsOk
import ixlavik.fits.FitHandle
import ixlavik.fitting.FittingEngine
import ixlavik.storage.FittingRepository
import ixlavik.storage.StoredSkillSet
import ixlavik.utils.addNotNull
import ixlavik.utils.currentTimeMillis

val SkillSetHandle.isBuiltInSkillSet: Boolean
    get() {
        return this is BuiltInSkillSetHandle
    }

/**
 * False for built-in handles; for a deleted user handle, requireStoredSkillSet throws instead.
 */
val SkillSetHandle.isCharacterSkillSet: Boolean
    get() {
        return (this as? UserSkillSetHandle)?.requireStoredSkillSet()?.ssoTokens != null
    }

/**
 * Valid only where isCharacterSkillSet is true; otherwise the cast or the !! throws.
 */
val SkillSetHandle.ssoTokens: EveSsoTokens
    get() {
        return (this as UserSkillSetHandle).requireStoredSkillSet().ssoTokens!!
    }

/**
 * Like ssoTokens, this throws for built-in handles, and the !! throws when no update time is
 * stored.
 */
val SkillSetHandle.lastUpdateTimeUtcMillis: Long
    get() {
        return (this as UserSkillSetHandle).requireStoredSkillSet().lastUpdateTimeUtcMillis!!
    }

/**
 * Within each branch the smart cast makes engineSkillSet resolve to the class member, because
 * members win over extensions, so this does not call itself.
 */
private var SkillSetHandle.engineSkillSet: SkillSet?
    get() {
        return when (this) {
            is UserSkillSetHandle -> engineSkillSet
            is BuiltInSkillSetHandle -> engineSkillSet
        }
    }
    set(value) {
        when (this) {
            is UserSkillSetHandle -> engineSkillSet = value
            is BuiltInSkillSetHandle -> engineSkillSet = value
        }
    }

/**
 * Used whenever a skill type's id is missing from a stored level map.
 */
private const val UNKNOWN_SKILL_LEVEL = 0

class SkillSetsContext(
	private val repo: FittingRepository,
	private val fittingEngine: FittingEngine,
) {
	/**
	 * Reads builtInHandles through its getter, so the declaration order is harmless; the keys are
	 * the negative ids -1 and -2.
	 */
	private val builtInHandleById = builtInHandles.associateBy { it.skillSetId }

	val builtInHandles get() = BuiltInSkillSets.all
	
	/**
	 * Null means no default has been chosen, and default falls back to All Skills V; as Compose
	 * state, readers of default recompose when it changes.
	 */
	private var _defaultSkillSetHandle: SkillSetHandle? by mutableStateOf(null)
	val default: SkillSetHandle
		get() = _defaultSkillSetHandle ?: BuiltInSkillSets.default

	/**
	 * Sorted by name only at construction; add appends new handles at the end.
	 */
	private val userSkillSetHandles = repo.skillSets
		.sortedBy { it.name }
		.map { UserSkillSetHandle(it) }
		.toMutableStateList()
	val userHandles: List<SkillSetHandle> get() = userSkillSetHandles

	/**
	 * Kept in step with userSkillSetHandles by add and delete.
	 */
	private val userHandleById = userSkillSetHandles.associateBy { it.skillSetId }.toMutableMap()

	/**
	 * The repository is written before the handle, so if replaceSkillSet throws, the handle keeps
	 * the old value. A deleted handle throws here.
	 */
	private suspend fun replaceStoredSkillSet(
		handle: UserSkillSetHandle,
		replacement: (StoredSkillSet) -> StoredSkillSet,
	) {
		val current = handle.requireStoredSkillSet()
		val updated = replacement(current)
		repo.replaceSkillSet(current, updated)
		handle.storedSkillSet = updated
	}

	/**
	 * The handle constructor throws if skillSet.id is still null after addSkillSet.
	 */
	private suspend fun add(skillSet: StoredSkillSet): SkillSetHandle {
		repo.addSkillSet(skillSet)
		val handle = UserSkillSetHandle(skillSet)
		userSkillSetHandles += handle
		userHandleById[handle.skillSetId] = handle
		return handle
	}

	/**
	 * Calls levelOfSkill once per skill type in the engine data, so the stored map covers every
	 * skill.
	 */
	suspend fun add(name: String, levelOfSkill: (SkillType) -> Int): SkillSetHandle =
		add(
			StoredSkillSet(
				name = name,
				levelBySkillId = fittingEngine.eveData.skillTypes.associate {
					it.itemId to levelOfSkill(it)
				},
			)
		)

	suspend fun add(
		ssoTokens: EveSsoTokens,
		characterSkillsInfo: GetCharactersCharacterIdSkillsOk,
	): SkillSetHandle {
		// Skills the character lacks default to 0; for example, a character with only skill 3300
		// at level 4 stores 3300 → 4 and 0 for every other skill. A repeated skillId keeps its
		// last level.
		val skillLevelById = characterSkillsInfo.skills.associate { it.skillId to it.activeSkillLevel }
		return add(
			StoredSkillSet(
				name = ssoTokens.characterName,
				levelBySkillId = fittingEngine.eveData.skillTypes.associate {
					it.itemId to (skillLevelById[it.itemId] ?: 0)
				},
				ssoTokens = ssoTokens,
				updateTime = currentTimeMillis(),
			)
		)
	}
	
	/**
	 * Built-ins fail with IllegalArgumentException; a deleted user handle fails with
	 * IllegalStateException in requireStoredSkillSet.
	 */
	suspend fun setName(handle: SkillSetHandle, name: String) {
		require(!handle.isBuiltInSkillSet) { "Built-in skill sets can't be renamed" }
		replaceStoredSkillSet(handle as UserSkillSetHandle) {
			it.copy(name = name)
		}
	}

	/**
	 * Only the tokens change; the name and levels are copied unchanged.
	 */
	suspend fun setEveSsoTokens(handle: SkillSetHandle, eveSsoTokens: EveSsoTokens) {
		require(handle.isCharacterSkillSet) { "Only character skill sets have EVE SSO tokens" }
		replaceStoredSkillSet(handle as UserSkillSetHandle) { it.copy(ssoTokens = eveSsoTokens) }
	}

	suspend fun delete(handle: SkillSetHandle) {
		require(!handle.isBuiltInSkillSet) { "Built-in skill sets can't be deleted" }
		val userHandle = handle as UserSkillSetHandle
		// A handle that is already deleted has no stored set, so the repository call is skipped.
		userHandle.storedSkillSet?.let { repo.deleteSkillSets(listOf(it)) }
		// Fits are matched by the skill set id in their stored fit.
		val usingFits = IxlavikContext.fits.handles
			.filter { it.storedFit?.skillSetId == userHandle.skillSetId }
		IxlavikContext.fits.setSkillSet(usingFits, null)
		userSkillSetHandles.remove(userHandle)
		userHandleById.remove(userHandle.skillSetId)
		userHandle.engineSkillSet?.let { engineSkillSet ->
			fittingEngine.modify {
				// Engine fits that no stored fit backs, such as the fit editor's scratch fit, leave it too
				for (fit in fittingEngine.fits.filter { it.skillSet === engineSkillSet }) fit.setSkillSet(fittingEngine.defaultSkillSet)
				// Runs only after every engine fit on this set has been moved to the engine
				// default.
				remove(engineSkillSet)
			}
		}
		// Clearing storedSkillSet makes isDeleted true, while name and levelOfSkill keep reading
		// lastStoredSkillSet.
		userHandle.storedSkillSet = null
		userHandle.engineSkillSet = null
	}

	/**
	 * Null maps to the engine default. Otherwise the engine set is built once, from levelOfSkill
	 * for built-ins or from the stored level map for user sets, and is then cached on the handle.
	 * Later edits reach it through setSkillLevels.
	 */
	suspend fun engineSkillSetOf(handle: SkillSetHandle?): SkillSet {
		if (handle == null) return fittingEngine.defaultSkillSet
		handle.engineSkillSet?.let { return it }
		val engineSkillSet = when (handle) {
			is BuiltInSkillSetHandle -> fittingEngine.modify {
				newSkillSet(handle::levelOfSkill)
			}
			is UserSkillSetHandle -> {
				val storedSkillSet = handle.requireStoredSkillSet()
				fittingEngine.modify {
					newSkillSet { skillType ->
						storedSkillSet.levelBySkillId[skillType.itemId] ?: UNKNOWN_SKILL_LEVEL
					}
				}
			}
		}
		handle.engineSkillSet = engineSkillSet
		return engineSkillSet
	}

	/**
	 * Built-ins are checked first; their negative ids cannot collide with stored ids.
	 */
	fun handleByIdOrNull(id: Int): SkillSetHandle? =
		builtInHandleById[id] ?: userHandleById[id]

	fun handleById(id: Int): SkillSetHandle =
		builtInHandleById[id]
			?: userHandleById[id]
			?: throw IllegalArgumentException("Unknown skill set id: $id")

	/**
	 * A fit without a skill set id gives null, while an id with no handle makes handleById throw.
	 */
	fun skillSetHandleOfFit(fitHandle: FitHandle): SkillSetHandle? {
		val skillSetId = IxlavikContext.fits.storedFitOf(fitHandle).skillSetId
		return skillSetId?.let(::handleById)
	}

	/**
	 * Engine levels are copied before the state changes. Null copies All Skills V into the engine
	 * default but stores null, so default returns BuiltInSkillSets.default.
	 */
	suspend fun setDefaultSkillSet(handle: SkillSetHandle?) {
		setEngineDefaultSkillSetLevelsFrom(handle ?: BuiltInSkillSets.default)
		_defaultSkillSetHandle = handle
	}

	/**
	 * Overwrites every skill level of the one engine default skill set in a single modify, so fits
	 * using it follow without being reassigned.
	 */
	private suspend fun setEngineDefaultSkillSetLevelsFrom(handle: SkillSetHandle) {
		val defaultSkillSet = fittingEngine.defaultSkillSet
		fittingEngine.modify {
			fittingEngine.eveData.skillTypes.forEach { skillType ->
				setLevel(defaultSkillSet, skillType, handle.levelOfSkill(skillType))
			}
		}
	}

	suspend fun setSkillLevel(handle: SkillSetHandle, skillType: SkillType, level: Int) =
		setSkillLevels(handle, listOf(skillType to level))

	suspend fun setSkillLevels(
		handle: SkillSetHandle,
		skillAndLevelList: Collection<Pair<SkillType, Int>>
	) {
		// The cast below is safe after this check, since SkillSetHandle is sealed with two
		// implementations.
		require(handle !is BuiltInSkillSetHandle) { "Built-in skill sets cannot be edited" }
		handle as UserSkillSetHandle
		val engineSkillSetsToModify = buildList {
			addNotNull(handle.engineSkillSet)
			// Equality falls back to identity here, since the handle classes don't override
			// equals.
			if (handle == _defaultSkillSetHandle)
				add(fittingEngine.defaultSkillSet)
		}
		// Skips the engine call when no engine copy exists yet; engineSkillSetOf later builds one
		// from the updated stored levels.
		if (engineSkillSetsToModify.isNotEmpty()) {
			fittingEngine.modify {
				engineSkillSetsToModify.forEach { setLevels(it, skillAndLevelList) }
			}
		}
		// Character sets get the current time, and other sets store null.
		val updateTime = handle.isCharacterSkillSet.let { if (it) currentTimeMillis() else null }
		// Map plus pairs overrides matching keys: {A→1, B→2} with (A, 4) becomes {A→4, B→2}.
		replaceStoredSkillSet(handle) {
			it.copy(
				levelBySkillId = it.levelBySkillId + skillAndLevelList.map { (skillType, level) ->
					skillType.itemId to level
				},
				updateTime = updateTime
			)
		}
	}
}

/**
 * The skill sets that come with the program, each with every skill at one level. Their ids are
 * negative, so they never meet the ids of stored skill sets.
 */
object BuiltInSkillSets {
	val allLevel5 = BuiltInSkillSetHandle(skillSetId = -1, name = "All Skills V", level = 5)
	val allLevel0 = BuiltInSkillSetHandle(skillSetId = -2, name = "All Skills 0", level = 0)

	/**
	 * All Skills V comes first and All Skills 0 second.
	 */
	val all: List<BuiltInSkillSetHandle> = listOf(allLevel5, allLevel0)

	val default: BuiltInSkillSetHandle get() = allLevel5
}

/**
 * A skill set with every skill at one fixed level, which is never deleted and cannot be edited;
 * engineSkillSet is filled by engineSkillSetOf.
 */
class BuiltInSkillSetHandle(
	override val skillSetId: Int,
	override val name: String,
	private val level: Int,
) : SkillSetHandle {
	override val isDeleted: Boolean get() = false

	override fun levelOfSkill(skillType: SkillType): Int = level

	var engineSkillSet: SkillSet? = null

	override fun toString() = name
}

/**
 * The handle of a skill set stored in the fit repository; its stored skill set is null once it is
 * deleted.
 */
class UserSkillSetHandle(storedSkillSet: StoredSkillSet) : SkillSetHandle {
	/**
	 * Throws IllegalArgumentException when the stored set has no id.
	 */
	override val skillSetId: Int = requireNotNull(storedSkillSet.id) { "Skill set $storedSkillSet has no id" }

	/**
	 * storedSkillSetState drives Compose and becomes null on deletion; lastStoredSkillSet keeps
	 * the last non-null value, so the name and levels stay readable afterwards.
	 */
	private var storedSkillSetState: StoredSkillSet? by mutableStateOf(storedSkillSet)
	private var lastStoredSkillSet: StoredSkillSet = storedSkillSet

	var storedSkillSet: StoredSkillSet?
		get() = storedSkillSetState
		set(value) {
			// Setting null leaves lastStoredSkillSet as it was.
			storedSkillSetState = value
			if (value != null) lastStoredSkillSet = value
		}

	fun requireStoredSkillSet(): StoredSkillSet =
		storedSkillSet ?: throw IllegalStateException("Skill set $skillSetId has been deleted")

	override val name: String get() = (storedSkillSetState ?: lastStoredSkillSet).name

	override val isDeleted: Boolean get() = storedSkillSetState == null

	/**
	 * Still answers after deletion from the last stored levels; a skill missing from the map gives
	 * 0.
	 */
	override fun levelOfSkill(skillType: SkillType): Int =
		(storedSkillSetState ?: lastStoredSkillSet).levelBySkillId[skillType.itemId] ?: UNKNOWN_SKILL_LEVEL

	/**
	 * Cache filled by engineSkillSetOf and cleared by delete.
	 */
	var engineSkillSet: SkillSet? = null

	override fun toString() = name
}
