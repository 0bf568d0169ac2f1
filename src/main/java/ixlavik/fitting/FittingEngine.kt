/*
 * Owns the fits, the values set on mutated item types and the default skill set, all as Compose
 * snapshot state, and the single entry point through which they change. modify takes a lock and
 * counts nesting, so only the outermost call opens a mutable snapshot; every call runs its block
 * against one shared EngineModificationScope. checkModifying lets the operations refuse to run
 * outside modify. ModificationScope declares each change as an extension on the fit, item or skill
 * set it changes. It adds default members built on those and forms that take the receiver as first
 * argument. EveItem.baseValue consults mutatedValue before the type's own attribute value.
 */
package ixlavik.fitting

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.Snapshot
import eve.data.Attribute
import eve.data.DamageType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Ship

/**
 * The fitting engine: it holds the fits and skill sets, and computes their items' values. All its
 * state is Compose snapshot state; every change goes through [modify], which applies the whole
 * block as one snapshot change.
 */
class FittingEngine internal constructor(val eveData: EveData) {
    /**
     * Engine data derived from eveData; Fit.skills uses its specsOf to keep only skills that have
     * effects.
     */
    internal val data = EngineData(eveData)

    /**
     * Snapshot list scanned by Fit.projectedOnto and mutatedItemsOf; reading it inside derived
     * state makes that state follow fits being added or removed.
     */
    internal val fits = mutableStateListOf<Fit>()

    /** Values of mutated item types, by type and attribute. */
    private val mutatedValues = mutableStateMapOf<Pair<EveItemType, Attribute<*>>, Double>()

    /** The skill set of fits created without one. */
    val defaultSkillSet: SkillSet = SkillSet(this, emptyMap())

    /**
     * Serializes modify across threads; synchronized is reentrant, so a nested call on the same
     * thread enters again.
     */
    private val lock = Any()
    /**
     * 0 outside modify and 1 inside the outermost call; guarded by lock.
     */
    private var modificationDepth = 0
    /**
     * One scope object serves every call; the operations it exposes act on whatever snapshot is
     * current.
     */
    private val scope = EngineModificationScope(this)

    internal val isModifying: Boolean
        get() = modificationDepth > 0

    /**
     * Runs the block with a modification scope and applies all its changes at once. A nested call
     * joins the outer one. If the block throws, none of its changes are applied.
     */
    fun <T> modify(silent: Boolean = false, block: ModificationScope.() -> T): T = synchronized(lock) {
        // A nested call runs inside the outer snapshot, so its changes are applied or dropped
        // together with the outer block's.
        if (modificationDepth > 0) return scope.block()
        // Raised before the block runs so checkModifying passes inside it; the finally restores it
        // even when the block throws.
        modificationDepth++
        try {
            // withMutableSnapshot applies the snapshot only after the block returns; if the block
            // throws, the snapshot is discarded and the exception propagates.
            Snapshot.withMutableSnapshot { scope.block() }
        } finally {
            modificationDepth--
        }
    }

    /** The items built from the given (mutated) item type. */
    fun mutatedItemsOf(itemType: EveItemType): Iterable<EveItem<*>> =
        fits.flatMap { it.allItems() }.filter { it.type == itemType }

    /**
     * Null for a type without a mutation, even if a value was stored for it, so the caller falls
     * back to the type's own value.
     */
    internal fun mutatedValue(type: EveItemType, attribute: Attribute<*>): Double? =
        if (type.mutation == null) null else mutatedValues[type to attribute]

    internal fun setMutatedValue(type: EveItemType, attribute: Attribute<*>, value: Double) {
        // Overwrites any earlier value for the same type and attribute.
        mutatedValues[type to attribute] = value
    }

    /**
     * Throws IllegalStateException when called outside modify.
     */
    internal fun checkModifying() = check(isModifying) { "Fits can only be changed inside FittingEngine.modify" }

    /**
     * The operations that change fits and skill sets. Each is exactly undone by another (adding
     * at an index and removing, setting the previous value), which the undo queue relies on.
     *
     * Each operation on an item is declared as an extension on it; the form that takes the item
     * as its first argument calls it.
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    interface ModificationScope {
        fun newSkillSet(levelOfSkill: (SkillType) -> Int): SkillSet
        fun SkillSet.setLevels(skillAndLevelList: Collection<Pair<SkillType, Int>>)
        fun SkillSet.remove()
        /**
         * The skill set may be null; the default is left to the implementation.
         */
        fun newFit(shipType: ShipType, skillSet: SkillSet? = null): Fit
        fun Fit.remove(): Collection<Fit>
        fun Fit.setSkillSet(skillSet: SkillSet)
        fun Fit.setTacticalMode(tacticalModeType: TacticalModeType)
        fun Fit.setSubsystem(subsystemType: SubsystemType)
        fun Fit.fitModule(moduleType: ModuleType, slotIndex: Int): Module
        fun Fit.removeModule(slotType: ModuleSlotType, slotIndex: Int)
        fun Fit.removeModule(module: Module)
        fun Fit.reorderModules(slotType: ModuleSlotType, newOrder: (Int) -> Int)
        fun Module.setState(newState: Module.State)
        fun Module.setCharge(charge: ChargeType)
        fun Module.removeCharge()
        fun Fit.addDroneGroup(droneType: DroneType, size: Int, index: Int? = null): DroneGroup
        fun Fit.removeDroneGroup(droneGroup: DroneGroup)
        fun DroneGroup.setActive(isActive: Boolean)
        fun DroneGroup.setSize(size: Int)
        fun Fit.addCargoItem(itemType: EveItemType, amount: Int, index: Int? = null): CargoItem
        fun Fit.removeCargoItem(cargoItem: CargoItem)
        fun CargoItem.setAmount(amount: Int)
        fun CargoItem.moveTo(index: Int)
        fun Fit.fitImplant(implantType: ImplantType): Implant
        fun Fit.removeImplant(slotIndex: Int)
        fun Fit.fitBooster(boosterType: BoosterType): Booster
        fun Fit.removeBooster(slotIndex: Int)
        fun Booster.setSideEffectActive(sideEffect: BoosterType.SideEffect, active: Boolean)
        fun Fit.addEnvironment(environmentType: EnvironmentType, index: Int? = null): Environment
        fun Fit.removeEnvironment(environment: Environment)
        fun Fit.addCommandEffect(source: Fit, index: Int? = null): RemoteEffect
        fun Fit.removeCommandEffect(effect: RemoteEffect)
        fun Fit.addHostileEffect(source: Fit, index: Int? = null): RemoteEffect
        fun Fit.removeHostileEffect(effect: RemoteEffect)
        fun Fit.addFriendlyEffect(source: Fit, index: Int? = null): RemoteEffect
        fun Fit.removeFriendlyEffect(effect: RemoteEffect)
        /** Returns null when the auxiliary rack of the module's slot type is full. */
        fun Fit.addModuleEffect(moduleType: ModuleType, index: Int? = null): ModuleEffect?
        fun Fit.removeModuleEffect(effect: ModuleEffect)
        fun Fit.addDroneEffect(droneType: DroneType, size: Int, index: Int? = null): DroneEffect
        fun Fit.removeDroneEffect(effect: DroneEffect)
        fun Fit.addDamageEffect(amount: Int, damagingFit: Fit, index: Int? = null): DamageEffect
        fun Fit.addDamageEffect(amount: Int, chargeType: ChargeType, index: Int? = null): DamageEffect
        fun Fit.addDamageEffect(amount: Int, droneType: DroneType, index: Int? = null): DamageEffect
        fun Fit.addDamageEffect(damageType: DamageType, damage: Double, index: Int? = null): DamageEffect
        fun Fit.removeDamageEffect(effect: DamageEffect)
        /**
         * Opt-in at warning level: callers that do not opt in to Experimental get a warning, not
         * an error.
         */
        @EveItem.Experimental
        fun EveItemType.setMutatedAttributeValue(attribute: Attribute<*>, value: Double)
        /**
         * The computation receives a reader for the declared dependency properties, from which it
         * builds the pinned value.
         */
        @EveItem.Experimental
        fun <T> T.pinPropertyValue(
            attribute: Attribute<*>,
            dependencies: Collection<AttributeProperty<*>>,
            valueComputation: (retrieveDependencyValue: (AttributeProperty<*>) -> Double) -> Double
        ) where T : EveItem<*>, T : FitItem
        /**
         * Undoes a pin set by either pinPropertyValue form for that attribute.
         */
        @EveItem.Experimental
        fun <T> T.unpinPropertyValue(attribute: Attribute<*>) where T : EveItem<*>, T : FitItem
        fun FitItemWithEnabledState.setEnabled(isEnabled: Boolean)

        // Default members

        @EveItem.Experimental
        fun <T, V> T.pinPropertyValue(attribute: Attribute<V>, value: V) where T : EveItem<*>, T : FitItem {
            // Numbers become their double, booleans 1.0 or 0.0, and anything else, including null,
            // 0.0; the pin then has no dependencies and always yields that constant.
            val pinned = value.toPropertyDouble()
            pinPropertyValue(attribute, emptyList()) { pinned }
        }

        @EveItem.Experimental
        fun setMutatedAttributeValues(itemType: EveItemType, vararg values: Pair<Attribute<*>, Double>) {
            // Applied in the given order, so a later pair for the same attribute wins.
            for ((attribute, value) in values) itemType.setMutatedAttributeValue(attribute, value)
        }

        /**
         * Goes through setLevels with a one-element list, so a single level change takes the same
         * path as a batch.
         */
        fun SkillSet.setLevel(skillType: SkillType, level: Int) = setLevels(listOf(skillType to level))

        /**
         * Delegates to the two-argument setPilotSecurityStatus, passing this scope as its first
         * argument.
         */
        fun Ship.setPilotSecurityStatus(value: Double) = setPilotSecurityStatus(this@ModificationScope, value)

        // The forms that take the fit, item or skill set as the first argument

        @JvmName("setLevelsOf") fun setLevels(skillSet: SkillSet, skillAndLevelList: Collection<Pair<SkillType, Int>>) =
            skillSet.setLevels(skillAndLevelList)
        /**
         * Each of these forms needs its own JVM name: for example setLevel(skillSet, skillType,
         * level) and SkillSet.setLevel(skillType, level) both compile to setLevel(SkillSet,
         * SkillType, int) and would clash.
         */
        @JvmName("setLevelOf") fun setLevel(skillSet: SkillSet, skillType: SkillType, level: Int) =
            skillSet.setLevel(skillType, level)
        /**
         * remove is overloaded for skill sets and fits and also clashes with the extensions, hence
         * two distinct names.
         */
        @JvmName("removeSkillSet") fun remove(skillSet: SkillSet) = skillSet.remove()
        @JvmName("removeFit") fun remove(fit: Fit): Collection<Fit> = fit.remove()
        @JvmName("setSkillSetOf") fun setSkillSet(fit: Fit, skillSet: SkillSet) = fit.setSkillSet(skillSet)
        @JvmName("setTacticalModeOf") fun setTacticalMode(fit: Fit, tacticalModeType: TacticalModeType) =
            fit.setTacticalMode(tacticalModeType)
        @JvmName("setSubsystemOf") fun setSubsystem(fit: Fit, subsystemType: SubsystemType) = fit.setSubsystem(subsystemType)
        @JvmName("fitModuleTo") fun fitModule(fit: Fit, moduleType: ModuleType, slotIndex: Int): Module =
            fit.fitModule(moduleType, slotIndex)
        @JvmName("removeModuleFrom") fun removeModule(fit: Fit, slotType: ModuleSlotType, slotIndex: Int) =
            fit.removeModule(slotType, slotIndex)
        @JvmName("removeModuleOf") fun removeModule(fit: Fit, module: Module) = fit.removeModule(module)
        @JvmName("reorderModulesOf") fun reorderModules(fit: Fit, slotType: ModuleSlotType, newOrder: (Int) -> Int) =
            fit.reorderModules(slotType, newOrder)
        /**
         * Module, drone group, cargo item and booster operations follow the same pattern, the item
         * being the first argument.
         */
        @JvmName("setStateOf") fun setState(module: Module, newState: Module.State) = module.setState(newState)
        @JvmName("setChargeOf") fun setCharge(module: Module, charge: ChargeType) = module.setCharge(charge)
        @JvmName("removeChargeOf") fun removeCharge(module: Module) = module.removeCharge()
        @JvmName("addDroneGroupTo") fun addDroneGroup(fit: Fit, droneType: DroneType, size: Int, index: Int? = null) =
            fit.addDroneGroup(droneType, size, index)
        @JvmName("removeDroneGroupFrom") fun removeDroneGroup(fit: Fit, droneGroup: DroneGroup) = fit.removeDroneGroup(droneGroup)
        @JvmName("setActiveOf") fun setActive(droneGroup: DroneGroup, isActive: Boolean) = droneGroup.setActive(isActive)
        @JvmName("setSizeOf") fun setSize(droneGroup: DroneGroup, size: Int) = droneGroup.setSize(size)
        @JvmName("addCargoItemTo") fun addCargoItem(fit: Fit, itemType: EveItemType, amount: Int, index: Int? = null) =
            fit.addCargoItem(itemType, amount, index)
        @JvmName("removeCargoItemFrom") fun removeCargoItem(fit: Fit, cargoItem: CargoItem) = fit.removeCargoItem(cargoItem)
        @JvmName("setAmountOf") fun setAmount(cargoItem: CargoItem, amount: Int) = cargoItem.setAmount(amount)
        /**
         * Named moveCargoItemTo because moveTo alone would clash with the CargoItem.moveTo
         * extension.
         */
        @JvmName("moveCargoItemTo") fun moveTo(cargoItem: CargoItem, index: Int) = cargoItem.moveTo(index)
        @JvmName("fitImplantTo") fun fitImplant(fit: Fit, implantType: ImplantType): Implant = fit.fitImplant(implantType)
        @JvmName("removeImplantFrom") fun removeImplant(fit: Fit, slotIndex: Int) = fit.removeImplant(slotIndex)
        @JvmName("fitBoosterTo") fun fitBooster(fit: Fit, boosterType: BoosterType): Booster = fit.fitBooster(boosterType)
        @JvmName("removeBoosterFrom") fun removeBooster(fit: Fit, slotIndex: Int) = fit.removeBooster(slotIndex)
        @JvmName("setSideEffectActiveOf")
        fun setSideEffectActive(booster: Booster, sideEffect: BoosterType.SideEffect, active: Boolean) =
            booster.setSideEffectActive(sideEffect, active)
        @JvmName("addEnvironmentTo") fun addEnvironment(fit: Fit, environmentType: EnvironmentType, index: Int? = null) =
            fit.addEnvironment(environmentType, index)
        @JvmName("removeEnvironmentFrom") fun removeEnvironment(fit: Fit, environment: Environment) =
            fit.removeEnvironment(environment)
        @JvmName("addCommandEffectTo") fun addCommandEffect(fit: Fit, source: Fit, index: Int? = null) =
            fit.addCommandEffect(source, index)
        @JvmName("removeCommandEffectFrom") fun removeCommandEffect(fit: Fit, effect: RemoteEffect) =
            fit.removeCommandEffect(effect)
        @JvmName("addHostileEffectTo") fun addHostileEffect(fit: Fit, source: Fit, index: Int? = null) =
            fit.addHostileEffect(source, index)
        @JvmName("removeHostileEffectFrom") fun removeHostileEffect(fit: Fit, effect: RemoteEffect) =
            fit.removeHostileEffect(effect)
        @JvmName("addFriendlyEffectTo") fun addFriendlyEffect(fit: Fit, source: Fit, index: Int? = null) =
            fit.addFriendlyEffect(source, index)
        @JvmName("removeFriendlyEffectFrom") fun removeFriendlyEffect(fit: Fit, effect: RemoteEffect) =
            fit.removeFriendlyEffect(effect)
        @JvmName("addModuleEffectTo") fun addModuleEffect(fit: Fit, moduleType: ModuleType, index: Int? = null) =
            fit.addModuleEffect(moduleType, index)
        @JvmName("removeModuleEffectFrom") fun removeModuleEffect(fit: Fit, effect: ModuleEffect) =
            fit.removeModuleEffect(effect)
        @JvmName("addDroneEffectTo") fun addDroneEffect(fit: Fit, droneType: DroneType, size: Int, index: Int? = null) =
            fit.addDroneEffect(droneType, size, index)
        @JvmName("removeDroneEffectFrom") fun removeDroneEffect(fit: Fit, effect: DroneEffect) = fit.removeDroneEffect(effect)
        /**
         * The four addDamageEffect overloads take the damage from a fit, a charge, a drone type or
         * an exact type and amount; each gets a name saying which.
         */
        @JvmName("addFitDamageEffectTo")
        fun addDamageEffect(fit: Fit, amount: Int, damagingFit: Fit, index: Int? = null) =
            fit.addDamageEffect(amount, damagingFit, index)
        @JvmName("addAmmoDamageEffectTo")
        fun addDamageEffect(fit: Fit, amount: Int, chargeType: ChargeType, index: Int? = null) =
            fit.addDamageEffect(amount, chargeType, index)
        @JvmName("addDroneDamageEffectTo")
        fun addDamageEffect(fit: Fit, amount: Int, droneType: DroneType, index: Int? = null) =
            fit.addDamageEffect(amount, droneType, index)
        @JvmName("addExactDamageEffectTo")
        fun addDamageEffect(fit: Fit, damageType: DamageType, damage: Double, index: Int? = null) =
            fit.addDamageEffect(damageType, damage, index)
        @JvmName("removeDamageEffectFrom") fun removeDamageEffect(fit: Fit, effect: DamageEffect) =
            fit.removeDamageEffect(effect)
        /**
         * Lets callers holding only the scope toggle an item's enabled state without the extension
         * receiver syntax.
         */
        @JvmName("setEnabledOf") fun setEnabled(item: FitItemWithEnabledState, isEnabled: Boolean) =
            item.setEnabled(isEnabled)
    }
}

/** Sets whether the item is enabled (the form imported as a top-level function). */
fun FittingEngine.ModificationScope.setEnabled(item: FitItemWithEnabledState, isEnabled: Boolean) =
    item.setEnabled(isEnabled)

/**
 * Example: the Int 3 becomes 3.0 and true becomes 1.0; an enum or string value becomes 0.0.
 */
private fun Any?.toPropertyDouble(): Double = when (this) {
    is Number -> toDouble()
    is Boolean -> if (this) 1.0 else 0.0
    else -> 0.0
}
