package ixlavik.storage

import eve.data.DamageType
import eve.data.ModuleSlotType
import eve.data.Mutation
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import eve.data.utils.ValueByEnum
import ixlavik.fits.requiredSubsystemByKind
import ixlavik.fits.isFlagship
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.utils.currentTimeMillis
import ixlavik.utils.nulls

/**
 * Represents a [Fit] as stored in the database using IDs instead of objects
 */
class StoredFit(
	id: Int? = null,
	
	/**
	 * The creation time in milliseconds since the Unix epoch
	 */
	val creationTime: Long = currentTimeMillis(),
	
	/**
	 * The last modification time in milliseconds since the Unix epoch
	 */
	val lastModifiedTime: Long = creationTime,
	
	/**
	 * The name of the fit
	 */
	val name: String,
	
	/**
	 * The tags attached to the fit
	 */
	val tags: List<String> = emptyList(),
	
	/**
	 * The ID of the [SkillSet] that applies to the fit
	 */
	val skillSetId: Int?,
	
	/**
	 * The ID of the ship type
	 */
	val shipTypeId: Int,
	
	/**
	 * The pilot's security status
	 */
	val securityStatus: Float?,
	
	/**
	 * True if the fit is a flagship
	 */
	val isFlagship: Boolean,
	
	/**
	 * The tactical mode
	 */
	val tacticalMode: StoredTacticalMode?,
	
	/**
	 * The subsystems
	 */
	val subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>?,
	
	/**
	 * The high slot rack
	 */
	val highSlotRack: List<StoredModule?>,
	
	/**
	 * The med slot rack
	 */
	val medSlotRack: List<StoredModule?>,
	
	/**
	 * The low slot rack
	 */
	val lowSlotRack: List<StoredModule?>,
	
	/**
	 * The rigs
	 */
	val rigs: List<StoredModule?>,
	
	/**
	 * The drone groups
	 */
	val droneGroups: List<StoredDroneGroup>,
	
	/**
	 * The cargohold contents
	 */
	val cargoItems: List<StoredCargoItem>,
	
	/**
	 * The implants
	 */
	val implants: List<StoredImplant>,
	
	/**
	 * The boosters
	 */
	val boosters: List<StoredBooster>,
	
	/**
	 * The environment effects
	 */
	val environments: List<StoredEnvironment>,
	
	/**
	 * The command effects
	 */
	val commandEffects: List<StoredRemoteEffect>,
	
	/**
	 * The hostile effects
	 */
	val hostileEffects: List<StoredRemoteEffect>,
	
	/**
	 * The friendly effects
	 */
	val friendlyEffects: List<StoredRemoteEffect>,
	
	/**
	 * The incoming module effects
	 */
	val moduleEffects: List<StoredModule>,
	
	/**
	 * The incoming drone effects
	 */
	val droneEffects: List<StoredDroneGroup>,
	
	/**
	 * The incoming damage effects
	 */
	val incomingDamageEffects: List<StoredDamageEffect>
) {
	/**
	 * The fit's ID; can only be set while it is still null.
	 */
	var id = id
		set(value) {
			// The id may go from null to a value once; any later assignment, even of the same
			// value or of null, throws IllegalStateException.
			check(field == null) { "Fit $this already has an id" }
			field = value
		}
	
	/**
	 * Represents a module instance
	 */
	class StoredModule(
		/**
		 * The ID of the module type
		 */
		val itemId: Int,
		
		/**
		 * True if the module is enabled
		 */
		val enabled: Boolean = true,
		
		/**
		 * The state
		 */
		val state: Module.State,
		
		/**
		 * Optional ID of the loaded charge type
		 */
		val chargeId: Int?,
		
		/**
		 * Optional mutation
		 */
		val mutation: StoredMutation?,
		
		/**
		 * The extra attributes
		 */
		val extraAttributes: List<ExtraAttribute<Module>> = emptyList()
	) {
		/**
		 * The mutation is read from the module type, and a null loaded charge gives a null
		 * chargeId.
		 */
		constructor(module: Module): this(
			itemId = module.type.itemId,
			enabled = module.enabledState.value,
			state = module.state,
			chargeId = module.loadedCharge?.type?.itemId,
			mutation = module.type.mutation?.let(::StoredMutation),
			extraAttributes = ExtraAttribute.forModule(module)
		)
	}
	
	
	/**
	 * Stores a [DroneGroup]
	 */
	class StoredDroneGroup(
		/**
		 * The drone type ID
		 */
		val itemId: Int,
		
		size: Int,
		
		/**
		 * True if the drones are active
		 */
		val active: Boolean,
		
		/**
		 * Optional mutation
		 */
		val mutation: StoredMutation?
	) {
		/**
		 * The number of drones, in range 1..127
		 */
		val size = size.coerceIn(1..127)
		
		operator fun component1() = itemId
		operator fun component2() = size
		operator fun component3() = active
		operator fun component4() = mutation
		
		/**
		 * Sizes outside 1..127 are clamped by the size property, e.g. 0 is stored as 1 and 200 as
		 * 127.
		 */
		constructor(droneGroup: DroneGroup): this(
			itemId = droneGroup.type.itemId,
			size = droneGroup.size,
			active = droneGroup.active,
			mutation = droneGroup.type.mutation?.let(::StoredMutation)
		)
	}
	
	
	/**
	 * Stores a [Mutation]
	 */
	class StoredMutation(
		/**
		 * The ID of the [Mutaplasmid]
		 */
		val mutaplasmidId: Int,
		
		/**
		 * Pairs of (attribute id, value)
		 */
		val attributeIdsAndValues: List<Pair<Int, Double>>
	) {
		/**
		 * Mutated values are widened to Double and paired with the attribute id, in the order
		 * mutatedAttributesAndValues returns them.
		 */
		constructor(mutation: Mutation): this(
			mutaplasmidId = mutation.mutaplasmid.id,
			attributeIdsAndValues = mutation.mutatedAttributesAndValues().map { (attribute, value) ->
				attribute.id to value.toDouble()
			}
		)
	}
	
	
	/**
	 * Stores a [CargoItem]
	 */
	data class StoredCargoItem(
		/**
		 * The cargo type ID
		 */
		val itemId: Int,
		
		/**
		 * The amount of the cargo
		 */
		val amount: Int
	) {
		constructor(cargoItem: CargoItem): this(
			itemId = cargoItem.type.itemId,
			amount = cargoItem.amount
		)
	}
	
	
	/**
	 * Stores an [Implant]
	 */
	data class StoredImplant(
		/**
		 * The implant type ID
		 */
		val itemId: Int,
		
		/**
		 * True if the implant is enabled
		 */
		val enabled: Boolean
	) {
		constructor(implant: Implant): this(
			itemId = implant.type.itemId,
			enabled = implant.enabled
		)
	}
	
	
	/**
	 * Stores a [Booster]
	 */
	data class StoredBooster(
		/**
		 * The booster type ID
		 */
		val itemId: Int,
		
		/**
		 * True if the booster is enabled
		 */
		val enabled: Boolean,
		
		/**
		 * The IDs of the attributes penalized by the active side effects
		 */
		val activeSideEffectPenalizedAttributeIds: List<Int>
	) {
		/**
		 * Only the side effects that are active on this booster are recorded, each by the id of
		 * its penalized attribute; an empty list means no side effect is active.
		 */
		constructor(booster: Booster): this(
			itemId = booster.type.itemId,
			enabled = booster.enabled,
			activeSideEffectPenalizedAttributeIds = booster.type.sideEffects
				.filter { booster.isSideEffectActive(it) }
				.map { it.penalizedAttribute.id }
		)
	}
	
	
	/**
	 * Stores an [Environment]
	 */
	data class StoredEnvironment(
		/**
		 * The environment type ID
		 */
		val itemId: Int,
		
		/**
		 * True if the environment is enabled
		 */
		val enabled: Boolean
	) {
		constructor(environment: Environment): this(
			itemId = environment.type.itemId,
			enabled = environment.enabled
		)
	}
	
	
	/**
	 * Stores a remote effect by the ID of its source fit, along with whether the effect is enabled.
	 */
	data class StoredRemoteEffect(
		/**
		 * The ID of the source fit
		 */
		val fitId: Int,
		
		/**
		 * True if the effect is enabled
		 */
		val enabled: Boolean
	)
	
	
	/**
	 * Stores a [DamageEffect]
	 */
	sealed class StoredDamageEffect(
		/**
		 * True if the effect is enabled
		 */
		val enabled: Boolean
	) {
		/**
		 * Stores a [DamageEffect.ExactType]
		 */
		class PureDamage(
			enabled: Boolean,
			
			/**
			 * The damage type
			 */
			val damageType: DamageType,
			
			/**
			 * The raw damage amount
			 */
			val damage: Double
		): StoredDamageEffect(enabled)
		
		
		/**
		 * Stores a [DamageEffect.Fit]
		 */
		class Fit(
			enabled: Boolean,
			
			/**
			 * The amount
			 */
			val amount: Int,
			
			/**
			 * The ID of the source fit
			 */
			val sourceFitId: Int
		): StoredDamageEffect(enabled)
		
		
		/**
		 * Stores a [DamageEffect.Ammo]
		 */
		class Ammo(
			enabled: Boolean,
			
			/**
			 * The amount
			 */
			val amount: Int,
			
			/**
			 * The ID of the charge type
			 */
			val chargeItemId: Int
		): StoredDamageEffect(enabled)
		
		
		/**
		 * Stores a [DamageEffect.Drone]
		 */
		class DroneGroup(
			enabled: Boolean,
			
			/**
			 * The number of drones
			 */
			val amount: Int,
			
			/**
			 * The drone ID
			 */
			val droneItemId: Int
		): StoredDamageEffect(enabled)
	}
	
	
	/**
	 * The IDs of all fits that this fit depends on directly
	 */
	val dependencyFitIds: Iterable<Int>
		get() = commandEffects.map { it.fitId } + hostileEffects.map { it.fitId } + friendlyEffects.map { it.fitId } +
			incomingDamageEffects.filterIsInstance<StoredDamageEffect.Fit>().map { it.sourceFitId }
	
	
	/**
	 * Converts a [DamageEffect] into a [StoredDamageEffect]
	 */
	fun StoredDamageEffect(effect: DamageEffect, fitIdByFit: (Fit) -> Int): StoredDamageEffect {
		// This is a member function of StoredFit, so callers outside an instance must qualify it
		// with a receiver, as withUpdatesFrom does with this@withUpdatesFrom. The when is
		// exhaustive over the DamageEffect cases listed, and a Fit source is turned into an ID
		// only through fitIdByFit.
		return when (effect) {
			is DamageEffect.ExactType ->
				StoredDamageEffect.PureDamage(enabled = effect.enabled, damageType = effect.damageType, damage = effect.damage)
			
			is DamageEffect.Fit ->
				StoredDamageEffect.Fit(enabled = effect.enabled, amount = effect.amount, sourceFitId = fitIdByFit(effect.source))
			
			is DamageEffect.Ammo ->
				StoredDamageEffect.Ammo(enabled = effect.enabled, amount = effect.amount, chargeItemId = effect.chargeType.itemId)
			
			is DamageEffect.Drone ->
				StoredDamageEffect.DroneGroup(enabled = effect.enabled, amount = effect.droneGroup.size, droneItemId = effect.droneGroup.type.itemId)
		}
	}
	
	
	/**
	 * Stores a [SubsystemType]
	 */
	class StoredSubsystem(
		/**
		 * The subsystem type ID
		 */
		val itemId: Int
	) {
		/**
		 * Only the item id is kept; the subsystem kind is implied by its position in the
		 * ValueByEnum.
		 */
		constructor(subsystemType: SubsystemType): this(
			itemId = subsystemType.itemId
		)
	}
	
	
	/**
	 * Stores a [TacticalModeType] in a [Fit].
	 */
	class StoredTacticalMode(
		/**
		 * The ID of the [TacticalModeType]
		 */
		val itemId: Int
	) {
		/**
		 * Only the item id of the tactical mode type is stored.
		 */
		constructor(tacticalModeType: TacticalModeType): this(itemId = tacticalModeType.itemId)
	}
	
	
	/**
	 * Creates a copy of this fit
	 */
	fun copy(
		times: FitTimes,
		id: Int? = this.id,
		name: String = this.name,
		tags: List<String> = this.tags,
		skillSetId: Int? = this.skillSetId,
		commandEffects: List<StoredRemoteEffect> = this.commandEffects,
		hostileEffects: List<StoredRemoteEffect> = this.hostileEffects,
		friendlyEffects: List<StoredRemoteEffect> = this.friendlyEffects
	): StoredFit {
		// A single reading of the clock is used for both times, so a NewFit copy gets identical
		// creation and last modified times.
		val currentTime: Long = currentTimeMillis()
		
		// Only the id, name, tags, skill set and the three remote effect lists can be replaced;
		// every other field is passed on as the same list or object reference, so the copy shares
		// them with this fit.
		return StoredFit(
			id = id,
			creationTime = if (times.resetCreationTime) currentTime else creationTime,
			lastModifiedTime = if (times.updateLastModifiedTime) currentTime else lastModifiedTime,
			name = name,
			tags = tags,
			skillSetId = skillSetId,
			shipTypeId = shipTypeId,
			securityStatus = securityStatus,
			isFlagship = isFlagship,
			tacticalMode = tacticalMode,
			subsystems = subsystems,
			highSlotRack = highSlotRack,
			medSlotRack = medSlotRack,
			lowSlotRack = lowSlotRack,
			rigs = rigs,
			droneGroups = droneGroups,
			cargoItems = cargoItems,
			implants = implants,
			boosters = boosters,
			environments = environments,
			commandEffects = commandEffects,
			hostileEffects = hostileEffects,
			friendlyEffects = friendlyEffects,
			moduleEffects = moduleEffects,
			droneEffects = droneEffects,
			incomingDamageEffects = incomingDamageEffects
		)
	}
	
	
	/**
	 * Describes how the [StoredFit] times should be updated by [copy] and [withUpdatesFrom]
	 */
	enum class FitTimes(
		val resetCreationTime: Boolean,
		val updateLastModifiedTime: Boolean
	) {
		/**
		 * Resets the creation time and updates the last modification time
		 */
		NewFit(resetCreationTime = true, updateLastModifiedTime = true),
		
		/**
		 * Keeps the creation time and updates the last modification time
		 */
		ModifiedFit(resetCreationTime = false, updateLastModifiedTime = true),
		
		/**
		 * Keeps both times unchanged
		 */
		Unchanged(resetCreationTime = false, updateLastModifiedTime = false)
	}
	
	
	/**
	 * Both factories create fits with a null id, which can then be assigned exactly once.
	 */
	companion object {
		/**
		 * Creates a new, empty [StoredFit], with all slots nulled out. [creationTime] and [lastModifiedTime] are set
		 * to the same, current time.
		 */
		fun newEmpty(
			name: String,
			tags: List<String>,
			skillSetId: Int?,
			shipType: ShipType,
			tacticalMode: TacticalModeType?,
			subsystems: ValueByEnum<SubsystemType.Kind, SubsystemType>?
		) = StoredFit(
			id = null,
			name = name,
			tags = tags,
			skillSetId = skillSetId,
			shipTypeId = shipType.itemId,
			securityStatus = null,
			isFlagship = false,
			tacticalMode = tacticalMode?.let(::StoredTacticalMode),
			subsystems = subsystems?.let { ValueByEnum(SubsystemType.Kind.values().map { kind -> StoredSubsystem(subsystems[kind]) }.toTypedArray()) },
			highSlotRack = nulls(shipType.fitting.slots.high),
			medSlotRack = nulls(shipType.fitting.slots.med),
			lowSlotRack = nulls(shipType.fitting.slots.low),
			rigs = nulls(shipType.fitting.slots.rig),
			droneGroups = emptyList(),
			cargoItems = emptyList(),
			implants = emptyList(),
			boosters = emptyList(),
			environments = emptyList(),
			commandEffects = emptyList(),
			hostileEffects = emptyList(),
			friendlyEffects = emptyList(),
			moduleEffects = emptyList(),
			droneEffects = emptyList(),
			incomingDamageEffects = emptyList()
		)
		
		
		/**
		 * Creates a new [StoredFit] without an ID
		 */
		fun new(
			creationTime: Long? = null,
			name: String,
			tags: List<String> = emptyList(),
			shipType: ShipType,
			tacticalMode: StoredTacticalMode?,
			subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>?,
			highSlotRack: List<StoredModule?>,
			medSlotRack: List<StoredModule?>,
			lowSlotRack: List<StoredModule?>,
			rigs: List<StoredModule?>,
			droneGroups: List<StoredDroneGroup>,
			cargoItems: List<StoredCargoItem>,
			implants: List<StoredImplant>,
			boosters: List<StoredBooster>
		) = StoredFit(
			id = null,
			creationTime = creationTime ?: currentTimeMillis(),
			name = name,
			tags = tags,
			skillSetId = null,
			shipTypeId = shipType.itemId,
			securityStatus = null,
			isFlagship = false,
			tacticalMode = tacticalMode,
			subsystems = subsystems,
			highSlotRack = highSlotRack,
			medSlotRack = medSlotRack,
			lowSlotRack = lowSlotRack,
			rigs = rigs,
			droneGroups = droneGroups,
			cargoItems = cargoItems,
			implants = implants,
			boosters = boosters,
			environments = emptyList(),
			commandEffects = emptyList(),
			hostileEffects = emptyList(),
			friendlyEffects = emptyList(),
			moduleEffects = emptyList(),
			droneEffects = emptyList(),
			incomingDamageEffects = emptyList()
		)
		
		
		/**
		 * Returns a new [StoredFit] that keeps this fit's id, name, tags and skill set, and takes the rest of its data
		 * from the given [Fit].
		 */
		fun StoredFit.withUpdatesFrom(fit: Fit, fitTimes: FitTimes, fitIdByFit: (Fit) -> Int): StoredFit {
			// Subsystems are stored only when requiredSubsystemByKind returns a value;
			// otherwise the field is null. Entries are built in SubsystemType.Kind.values() order,
			// one per kind, which is the order ValueByEnum is given its backing array.
			val subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>? =
				fit.requiredSubsystemByKind?.run { ValueByEnum(SubsystemType.Kind.values().map { kind -> StoredSubsystem(get(kind).type) }.toTypedArray()) }
			
			// One timestamp is read and shared, so when both flags are set the creation and last
			// modified times are equal.
			val currentTime: Long = currentTimeMillis()
			val creationTime = if (fitTimes.resetCreationTime) currentTime else this.creationTime
			val lastModifiedTime = if (fitTimes.updateLastModifiedTime) currentTime else this.lastModifiedTime
			// The flagship flag is recomputed from the live fit rather than kept from the stored
			// one.
			val flagship: Boolean = fit.isFlagship
			val tacticalMode =
				fit.tacticalMode?.type?.let(::StoredTacticalMode)
			// The pilot security status is narrowed from double to Float for storage, so precision
			// beyond Float may be lost; null stays null.
			val securityStatus = fit.ship.pilotSecurityStatus?.let { it.doubleValue.toFloat() }
			
			return StoredFit(
				id = id,
				creationTime = creationTime,
				lastModifiedTime = lastModifiedTime,
				name = name,
				tags = tags,
				skillSetId = skillSetId,
				shipTypeId = fit.ship.type.itemId,
				securityStatus = securityStatus,
				isFlagship = flagship,
				tacticalMode = tacticalMode,
				subsystems = subsystems,
				highSlotRack = fit.modules.storedModules(ModuleSlotType.HIGH),
				medSlotRack = fit.modules.storedModules(ModuleSlotType.MEDIUM),
				lowSlotRack = fit.modules.storedModules(ModuleSlotType.LOW),
				rigs = fit.modules.storedModules(ModuleSlotType.RIG),
				droneGroups = fit.drones.all.map(::StoredDroneGroup),
				cargoItems = fit.cargohold.contents.map(::StoredCargoItem),
				implants = fit.implants.fitted.map(::StoredImplant),
				boosters = fit.boosters.fitted.map(::StoredBooster),
				environments = fit.environments.map(::StoredEnvironment),
				commandEffects = fit.remoteEffects.command.allExcludingAuxiliary.map { StoredRemoteEffect(fitIdByFit(it.source), it.enabledState.value) },
				hostileEffects = fit.remoteEffects.hostile.allExcludingAuxiliary.map { StoredRemoteEffect(fitIdByFit(it.source), it.enabledState.value) },
				friendlyEffects = fit.remoteEffects.friendly.allExcludingAuxiliary.map { StoredRemoteEffect(fitIdByFit(it.source), it.enabledState.value) },
				moduleEffects = fit.remoteEffects.allModule.map { StoredModule(it.module) },
				droneEffects = fit.remoteEffects.allDrone.map { StoredDroneGroup(it.droneGroup) },
				incomingDamageEffects = fit.incomingDamage.effects.map { this@withUpdatesFrom.StoredDamageEffect(it, fitIdByFit) }
			)
		}
		
		
		/**
		 * Maps the relevant slots of the given [ModuleSlotType] to a [List] of nullable [StoredModule].
		 */
		private fun Fit.Modules.storedModules(slotType: ModuleSlotType): List<StoredModule?> {
			// Only the first relevantSlotCount slots of the rack are kept, so slots beyond that
			// count are never written. Empty slots stay as null entries, which keeps each module
			// at its slot index, e.g. a rack of [A, null, B] with a relevant count of 2 stores [A,
			// null].
			val relevantSlotCount = relevantSlotCount(slotType)
			return slotsInRack(slotType).take(relevantSlotCount).map { it?.let(::StoredModule) }
		}
	}
	
	
	/**
	 * Only the name and id are included, so two different fits with the same name and no id look
	 * alike here.
	 */
	override fun toString(): String {
		return "StoredFit($name, id=$id)"
	}
}
