/*
 * Wraps a FittingEngine.ModificationScope so that fit edits are forwarded to the engine's scope
 * while each affected top-level fit is collected in modifiedFits for whoever reads it afterwards.
 * Nearly every edit goes through the private modify helper, which records the fit first and then
 * runs the same call on the wrapped scope. Item-level edits go through the item's owning fit.
 * Creating, editing or removing skill sets, and creating or removing fits, are rejected with an
 * error that names the context to use instead. Drone counts are range-checked here before they
 * reach the engine.
 */
package ixlavik.fits

import eve.data.Attribute
import eve.data.DamageType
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
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.DroneEffect
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FitItemWithEnabledState
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.ModuleEffect
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.SkillSet
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Subsystem
import ixlavik.fitting.items.TacticalMode

@OptIn(EveItem.Experimental::class)
internal class FitSavingModificationScope(
    private val fittingEngine: FittingEngine,
    private val engineModificationScope: FittingEngine.ModificationScope,
) : FittingEngine.ModificationScope {
    /**
     * Holds each touched fit once, however many edits it gets, and is never cleared by this class.
     * A fit is added before the engine applies the change, so it stays here even if that change
     * throws.
     */
    val modifiedFits: MutableSet<Fit> = mutableSetOf()

    /**
     * error throws IllegalStateException, so any call through this scope fails before the engine
     * sees it.
     */
    override fun newSkillSet(levelOfSkill: (SkillType) -> Int): SkillSet {
        error("New skill sets should be created via SkillSetsContext")
    }

    override fun SkillSet.setLevels(skillAndLevelList: Collection<Pair<SkillType, Int>>) {
        error("Skill sets should be edited via SkillSetsContext")
    }

    override fun SkillSet.remove() {
        error("Skill sets should be removed via SkillSetsContext")
    }

    override fun newFit(shipType: ShipType, skillSet: SkillSet?): Fit {
        error("New fits should be created via FitsContext.addEmpty")
    }

    /**
     * error returns Nothing, which is why it satisfies the Collection<Fit> return type without a
     * real value.
     */
    override fun Fit.remove(): Collection<Fit> = error("Fits should be removed via FitsContext.delete")

    // Records the fit (or the fit it is auxiliary to) as modified, then applies the change via the engine's scope
    private fun <T> Fit.modify(block: FittingEngine.ModificationScope.() -> T): T {
        // Edits to an auxiliary fit are credited to the fit it belongs to. For example, a change
        // made to auxiliary fit A of main fit M adds M, not A.
        modifiedFits.add(auxiliaryFitOf ?: this)
        return engineModificationScope.block()
    }

    private fun verifyDroneGroupSize(size: Int) {
        // This accepts 1 to 127 inclusive. A size of 0 or 128 throws IllegalArgumentException.
        require(size in 1..Byte.MAX_VALUE) { "DroneGroup size must be between 1 and ${Byte.MAX_VALUE}" }
    }

    override fun Fit.setSkillSet(skillSet: SkillSet) = modify { setSkillSet(skillSet) }
    override fun Fit.setTacticalMode(tacticalModeType: TacticalModeType) = modify { setTacticalMode(tacticalModeType) }
    override fun Fit.setSubsystem(subsystemType: SubsystemType) = modify { setSubsystem(subsystemType) }
    override fun Fit.fitModule(moduleType: ModuleType, slotIndex: Int) = modify { fitModule(moduleType, slotIndex) }
    override fun Fit.removeModule(slotType: ModuleSlotType, slotIndex: Int) = modify { removeModule(slotType, slotIndex) }
    override fun Fit.removeModule(module: Module) = modify { removeModule(module) }
    override fun Fit.reorderModules(slotType: ModuleSlotType, newOrder: (Int) -> Int) =
        modify { reorderModules(slotType, newOrder) }
    /**
     * Module, charge, drone, cargo and booster edits use the owning item's fit, so they mark that
     * fit's main fit through modify.
     */
    override fun Module.setState(newState: Module.State) = fit.modify { setState(newState) }
    override fun Module.setCharge(charge: ChargeType) = fit.modify { setCharge(charge) }
    override fun Module.removeCharge() = fit.modify { removeCharge() }
    override fun Fit.addDroneGroup(droneType: DroneType, size: Int, index: Int?): DroneGroup {
        // The check runs before modify, so an invalid size leaves the fit unrecorded.
        verifyDroneGroupSize(size)
        return modify { addDroneGroup(droneType, size, index) }
    }

    override fun Fit.removeDroneGroup(droneGroup: DroneGroup) = modify { removeDroneGroup(droneGroup) }
    override fun DroneGroup.setActive(isActive: Boolean) = fit.modify { setActive(isActive) }
    override fun DroneGroup.setSize(size: Int) {
        // Same ordering as in addDroneGroup: the size is validated before the fit is marked.
        verifyDroneGroupSize(size)
        fit.modify { setSize(size) }
    }

    override fun Fit.addCargoItem(itemType: EveItemType, amount: Int, index: Int?) = modify { addCargoItem(itemType, amount, index) }
    override fun Fit.removeCargoItem(cargoItem: CargoItem) = modify { removeCargoItem(cargoItem) }
    override fun CargoItem.setAmount(amount: Int) = fit.modify { setAmount(amount) }
    override fun CargoItem.moveTo(index: Int) = fit.modify { moveTo(index) }
    override fun Fit.fitImplant(implantType: ImplantType) = modify { fitImplant(implantType) }
    override fun Fit.removeImplant(slotIndex: Int) = modify { removeImplant(slotIndex) }
    override fun Fit.fitBooster(boosterType: BoosterType) = modify { fitBooster(boosterType) }
    override fun Fit.removeBooster(slotIndex: Int) = modify { removeBooster(slotIndex) }
    override fun Booster.setSideEffectActive(sideEffect: BoosterType.SideEffect, active: Boolean) =
        fit.modify { setSideEffectActive(sideEffect, active) }

    override fun Fit.addEnvironment(environmentType: EnvironmentType, index: Int?) = modify { addEnvironment(environmentType, index) }
    override fun Fit.removeEnvironment(environment: Environment) = modify { removeEnvironment(environment) }
    /**
     * Only the receiving fit is recorded. The source fit is passed on to the engine but is not
     * added to modifiedFits.
     */
    override fun Fit.addCommandEffect(source: Fit, index: Int?) = modify { addCommandEffect(source, index) }
    override fun Fit.removeCommandEffect(effect: RemoteEffect) = modify { removeCommandEffect(effect) }
    override fun Fit.addHostileEffect(source: Fit, index: Int?) = modify { addHostileEffect(source, index) }
    override fun Fit.removeHostileEffect(effect: RemoteEffect) = modify { removeHostileEffect(effect) }
    override fun Fit.addFriendlyEffect(source: Fit, index: Int?) = modify { addFriendlyEffect(source, index) }
    override fun Fit.removeFriendlyEffect(effect: RemoteEffect) = modify { removeFriendlyEffect(effect) }
    override fun Fit.addModuleEffect(moduleType: ModuleType, index: Int?) = modify { addModuleEffect(moduleType, index) }
    override fun Fit.removeModuleEffect(effect: ModuleEffect) = modify { removeModuleEffect(effect) }
    override fun Fit.addDroneEffect(droneType: DroneType, size: Int, index: Int?) = modify {
        // Unlike addDroneGroup, this check runs inside modify, after the fit has been added. A bad
        // size therefore still leaves the fit in modifiedFits.
        verifyDroneGroupSize(size)
        addDroneEffect(droneType, size, index)
    }

    override fun Fit.removeDroneEffect(effect: DroneEffect) = modify { removeDroneEffect(effect) }
    /**
     * As with remote effects, damagingFit is not recorded. Only the fit that receives the damage
     * effect is marked.
     */
    override fun Fit.addDamageEffect(amount: Int, damagingFit: Fit, index: Int?) = modify { addDamageEffect(amount, damagingFit, index) }
    override fun Fit.addDamageEffect(amount: Int, chargeType: ChargeType, index: Int?) = modify { addDamageEffect(amount, chargeType, index) }
    override fun Fit.addDamageEffect(amount: Int, droneType: DroneType, index: Int?) = modify { addDamageEffect(amount, droneType, index) }
    override fun Fit.addDamageEffect(damageType: DamageType, damage: Double, index: Int?) =
        modify { addDamageEffect(damageType, damage, index) }

    override fun Fit.removeDamageEffect(effect: DamageEffect) = modify { removeDamageEffect(effect) }
    /**
     * The receiver is an item type, not a fit, so no single fit can be marked up front. The change
     * is applied directly on the engine scope instead of going through modify.
     */
    override fun EveItemType.setMutatedAttributeValue(attribute: Attribute<*>, value: Double) {
        engineModificationScope.run {
            setMutatedAttributeValue(attribute, value)
        }
        // Items with this mutated type are looked up after the change. Only those that are
        // FitItems are counted, and each adds its own fit as-is, without the auxiliaryFitOf
        // mapping that modify applies.
        for (item in fittingEngine.mutatedItemsOf(this)) {
            if (item is FitItem) modifiedFits.add(item.fit)
        }
    }

    /**
     * Pinning a value overrides the engine's computed value for the attribute. It is recorded
     * against the item's fit like any other item edit.
     */
    override fun <T, V> T.pinPropertyValue(attribute: Attribute<V>, value: V) where T : EveItem<*>, T : FitItem =
        fit.modify { pinPropertyValue(attribute, value) }

    /**
     * The computed pin receives a lookup for the listed dependencies and returns a Double. Only
     * the delegation and the fit recording happen here.
     */
    override fun <T> T.pinPropertyValue(
        attribute: Attribute<*>,
        dependencies: Collection<AttributeProperty<*>>,
        valueComputation: (retrieveDependencyValue: (AttributeProperty<*>) -> Double) -> Double
    ) where T : EveItem<*>, T : FitItem = fit.modify { pinPropertyValue(attribute, dependencies, valueComputation) }

    override fun <T> T.unpinPropertyValue(attribute: Attribute<*>) where T : EveItem<*>, T : FitItem =
        fit.modify { unpinPropertyValue(attribute) }

    /**
     * Enabled-state toggles for any item type that supports them are credited to that item's fit.
     */
    override fun FitItemWithEnabledState.setEnabled(isEnabled: Boolean) = fit.modify { setEnabled(isEnabled) }
}
