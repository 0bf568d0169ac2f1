package ixlavik.fits

import eve.data.Attribute
import eve.data.EveData
import eve.data.EveItemType
import eve.data.Mutaplasmid
import eve.data.types.DroneType
import eve.data.types.ModuleType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.SkillSet
import ixlavik.fitting.items.Module
import ixlavik.storage.AdaptationCyclesExtraAttribute
import ixlavik.storage.SpoolupCyclesExtraAttribute
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredDamageEffect
import ixlavik.storage.StoredFit.StoredDroneGroup
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.utils.printlnErr

/**
 * Every FitHandle handled here is assumed to be a FitHandleImpl; any other kind fails the cast.
 */
private inline val FitHandle.impl: FitHandleImpl
  get() = this as FitHandleImpl

/**
 * Looks up the item type with the given id, reporting an error if there is no such type.
 */
private inline fun <T : EveItemType> obtainItemType(itemTypeId: Int, itemTypeName: String, itemById: (Int) -> T?): T? {
  // Returns null for an unknown id after logging it, so callers can skip the item and keep
  // loading.
  return itemById(itemTypeId).also {
    if (it == null) printlnErr("FitsContext", "Unknown $itemTypeName type id: $itemTypeId")
  }
}

/**
 * First loading pass: builds the fit from its own stored data only. Returns null when the ship
 * type is unknown; any other unknown item type is reported and skipped, so the fit loads without
 * it.
 */
internal fun loadFitSelfEffects(eveData: EveData, scope: ModificationScope, storedFit: StoredFit, skillSet: SkillSet): Fit? {
  val shipType = obtainItemType(storedFit.shipTypeId, "ship", eveData::shipTypeOrNull) ?: return null
  val fit = scope.newFit(shipType, skillSet)

  // The security status is only set for ships whose pilot has one; a missing stored value becomes
  // 0.0.
  if (fit.ship.pilotSecurityStatus != null) fit.ship.setPilotSecurityStatus(scope, storedFit.securityStatus?.toDouble() ?: 0.0)
  fit.isFlagship = storedFit.isFlagship

  if (shipType.hasTacticalModes) run {
    // Falls back to the ship type's default mode when none is stored; if there is no default
    // either, no mode is applied.
    applyTacticalMode(fit, eveData, scope, storedFit.tacticalMode ?: defaultStoredTacticalMode(eveData, shipType) ?: return@run)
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
 * Second loading pass, run after every fit's self effects exist, so that fits referencing each
 * other can be linked. Effects whose source fit is absent from fitById are silently skipped.
 */
internal fun loadFitEffectsFromDependencyFits(
  scope: ModificationScope,
  storedFit: StoredFit,
  fit: Fit,
  fitById: Map<Int, Fit>,
) {
  // Nothing to link when the fit has no effects from other fits.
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
  // The index is passed even though only Fit-sourced entries are added here, so each damage effect
  // keeps its position in the stored list; the other kinds were already added by
  // loadFitSelfEffects.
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

private fun applySubsystems(
  fit: Fit,
  eveData: EveData,
  scope: ModificationScope,
  subsystems: ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>
) {
  // Subsystems are applied in the order of the kind enum. Because of the early return, kinds after
  // an unknown subsystem stay at whatever the fit already had.
  for (kind in SubsystemType.Kind.entries) {
    val storedSubsystem = subsystems[kind]
    // Stop at the first unknown subsystem type.
    val subsystemType = obtainItemType(storedSubsystem.itemId, "subsystem", eveData::subsystemTypeOrNull) ?: return
    scope.setSubsystem(fit, subsystemType)
  }
}

/**
 * Returns the receiver unchanged when there is no mutation. Otherwise the stored attribute ids are
 * mapped to attributes and the mutaplasmid applied; a duplicate attribute id keeps the last value,
 * as associate does.
 */
private fun <T : EveItemType> T.mutatedWith(
  eveData: EveData,
  mutation: StoredFit.StoredMutation?,
  mutate: (EveData, baseType: T, mutaplasmid: Mutaplasmid, newAttributeValues: Map<Attribute<*>, Double>) -> T
): T {
  if (mutation == null) return this

  val mutaplasmid = eveData.mutaplasmid(mutation.mutaplasmidId)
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

private fun Module.configureFrom(scope: ModificationScope, eveData: EveData, storedModule: StoredModule) {
  val chargeType = storedModule.chargeId?.let { chargeId ->
    obtainItemType(chargeId, "charge", eveData::chargeTypeOrNull)
  }
  scope.setEnabled(this, storedModule.enabled)
  scope.setState(this, storedModule.state)
  if (chargeType != null) scope.setCharge(this, chargeType)

  var extraAttributes = storedModule.extraAttributes
  // A module that supports spoolup but has no stored cycle count starts fully spooled up, so an
  // absent value differs from a stored zero.
  if (spoolupCyclesProperty != null && extraAttributes.none { it is SpoolupCyclesExtraAttribute }) {
    // Default to the maximum spoolup cycles when none are stored
    extraAttributes = extraAttributes + SpoolupCyclesExtraAttribute.MAX
  }
  if (adaptationCyclesProperty != null && extraAttributes.none { it is AdaptationCyclesExtraAttribute }) {
    // Same as above, but for adaptation cycles
    extraAttributes = extraAttributes + AdaptationCyclesExtraAttribute.MAX
  }

  // Stored extra attributes are applied after state and charge are set, in stored order.
  for (extraAttribute in extraAttributes) {
    extraAttribute.applyTo(scope, this)
  }
}

private fun addRack(fit: Fit, scope: ModificationScope, eveData: EveData, modules: List<StoredModule?>) {
  // Rack lists may contain nulls for empty slots; the index is kept as the slot position, so a
  // skipped or unknown module leaves a gap rather than shifting later modules down.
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

private fun addDroneGroup(fit: Fit, scope: ModificationScope, eveData: EveData, storedDroneGroup: StoredDroneGroup) {
  val droneType = storedDroneGroup.droneTypeOrNull(eveData) ?: return
  val droneGroup = scope.addDroneGroup(fit, droneType, storedDroneGroup.size)
  scope.setActive(droneGroup, storedDroneGroup.active)
}

private fun addCargoItem(fit: Fit, eveData: EveData, scope: ModificationScope, cargoItem: StoredFit.StoredCargoItem) {
  obtainItemType(cargoItem.itemId, "cargo item", eveData::cargoItemTypeOrNull)?.let {
    scope.addCargoItem(fit, it, cargoItem.amount)
  }
}

private fun addImplant(fit: Fit, eveData: EveData, scope: ModificationScope, implant: StoredFit.StoredImplant) {
  obtainItemType(implant.itemId, "implant", eveData.implantTypes::getOrNull)?.let {
    val fittedImplant = scope.fitImplant(fit, it)
    scope.setEnabled(fittedImplant, implant.enabled)
  }
}

private fun addBooster(fit: Fit, eveData: EveData, scope: ModificationScope, storedBooster: StoredFit.StoredBooster) {
  obtainItemType(storedBooster.itemId, "booster", eveData::boosterTypeOrNull)?.let { boosterType ->
    val addedBooster = scope.fitBooster(fit, boosterType)
    scope.setEnabled(addedBooster, storedBooster.enabled)
    // Each side effect of the booster is set explicitly, so one whose penalized attribute id is
    // not stored becomes inactive.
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

private fun addModuleEffect(fit: Fit, scope: ModificationScope, eveData: EveData, storedModule: StoredModule) {
  val moduleType = storedModule.moduleTypeOrNull(eveData) ?: return
  // The scope may return no effect, in which case the stored module configuration is not applied.
  scope.addModuleEffect(fit, moduleType)?.module?.configureFrom(scope, eveData, storedModule)
}

private fun addDroneEffect(fit: Fit, scope: ModificationScope, eveData: EveData, droneGroup: StoredDroneGroup) {
  val droneType = droneGroup.droneTypeOrNull(eveData) ?: return
  val droneEffect = scope.addDroneEffect(fit, droneType, droneGroup.size)
  scope.setActive(droneEffect.droneGroup, droneGroup.active)
}

/**
 * Adds incoming damage that does not depend on another fit. Fit-sourced damage is handled in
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
