/*
 * Carries out every change the engine allows to fits and their items: skill sets, fits, modules
 * and charges, drones, cargo, implants, boosters, environments, remote effects, damage effects and
 * pinned values. Most setters write a Compose state holder (stateState, chargeState, typeState and
 * the like), so attribute values derived from it recompute on their own. Standalone module and
 * drone effects live in auxiliary fits, created on demand, one per owner fit and kind, linked back
 * by auxiliaryFitOf and joined to the owner by a RemoteEffect. Removing a fit also removes its
 * auxiliary fits and every effect they or it were the source of.
 */
package ixlavik.fitting

import androidx.compose.runtime.MutableState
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
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Subsystem
import ixlavik.fitting.items.TacticalMode

/** The engine's own modification scope; it is used only inside [FittingEngine.modify]. */
@OptIn(EveItem.Experimental::class)
internal class EngineModificationScope(private val engine: FittingEngine) : FittingEngine.ModificationScope {
    /**
     * A null index appends, and any other index is clamped to 0..size: with three elements, index
     * 10 appends at 3 and -2 inserts at 0. The element is returned so the add methods can end in
     * one expression.
     */
    private fun <T> MutableList<T>.insert(index: Int?, element: T): T {
        add((index ?: size).coerceIn(0, size), element)
        return element
    }

    /**
     * levelOfSkill is called once for every skill type in the data, and the levels are keyed by
     * the type's itemId.
     */
    override fun newSkillSet(levelOfSkill: (SkillType) -> Int): SkillSet =
        SkillSet(engine, engine.eveData.skillTypes.associate { it.itemId to levelOfSkill(it) })

    /**
     * Only the listed skills change; every other skill keeps its level.
     */
    override fun SkillSet.setLevels(skillAndLevelList: Collection<Pair<SkillType, Int>>) {
        for ((skillType, level) in skillAndLevelList) levelBySkillId[skillType.itemId] = level
    }

    /**
     * Checks that the set is neither the default set nor used by any fit, and throws
     * IllegalStateException when either holds.
     */
    override fun SkillSet.remove() {
        check(this !== engine.defaultSkillSet) { "The default skill set can't be removed" }
        check(engine.fits.none { it.skillSet === this }) { "A skill set still used by fits can't be removed" }
    }

    /**
     * A null skill set means the engine's default set; the new fit is registered in engine.fits.
     */
    override fun newFit(shipType: ShipType, skillSet: SkillSet?): Fit =
        Fit(engine, shipType, skillSet ?: engine.defaultSkillSet).also { engine.fits.add(it) }

    /**
     * Removes the fit together with its auxiliary fits, then strips from the remaining fits every
     * remote effect and fit damage effect whose source was removed. For example, if B has a
     * hostile effect from A, removing A returns {B}.
     */
    override fun Fit.remove(): Collection<Fit> {
        val removed = engine.fits.filter { it === this || it.auxiliaryFitOf === this }
        engine.fits.removeAll { it in removed }
        val affected = mutableSetOf<Fit>()
        for (fit in engine.fits) {
            for (set in listOf(fit.remoteEffects.command, fit.remoteEffects.hostile, fit.remoteEffects.friendly)) {
                // A change that lands on an auxiliary fit is reported for its owner fit, which is
                // the fit that shows the effect.
                if (set.list.removeAll { it.source in removed }) affected += fit.auxiliaryFitOf ?: fit
            }
            if (fit.incomingDamage.effectList.removeAll { it is DamageEffect.Fit && it.source in removed })
                affected += fit.auxiliaryFitOf ?: fit
        }
        return affected - removed.toSet()
    }

    /**
     * Auxiliary fits follow their owner's skill set, so projected items are computed with the
     * owner's skills.
     */
    override fun Fit.setSkillSet(skillSet: SkillSet) {
        skillSetState.value = skillSet
        for (fit in engine.fits) if (fit.auxiliaryFitOf === this) fit.skillSetState.value = skillSet
    }

    /**
     * The first call creates the mode item; later calls only swap its type, so the item and its
     * properties, which serve as map keys, stay the same.
     */
    override fun Fit.setTacticalMode(tacticalModeType: TacticalModeType) {
        val mode = tacticalMode
        if (mode == null) tacticalModeState.value = TacticalMode(engine, this, tacticalModeType)
        else mode.typeState.value = tacticalModeType
    }

    /**
     * Works the same way per subsystem kind: one item per kind, whose type is replaced.
     */
    override fun Fit.setSubsystem(subsystemType: SubsystemType) {
        val subsystem = subsystems[subsystemType.kind]
        if (subsystem == null) subsystems[subsystemType.kind] = Subsystem(engine, this, subsystemType)
        else subsystem.typeState.value = subsystemType
    }

    /**
     * The rack is chosen by the module type's slot type. An index outside it throws
     * IllegalArgumentException, and a module already in that slot is replaced.
     */
    override fun Fit.fitModule(moduleType: ModuleType, slotIndex: Int): Module {
        val rack = modules.racks.getValue(moduleType.slotType)
        require(slotIndex in rack.indices) { "No ${moduleType.slotType} slot $slotIndex" }
        return Module(engine, this, moduleType).also { rack[slotIndex] = it }
    }

    /**
     * Clears the slot without requiring that it held a module.
     */
    override fun Fit.removeModule(slotType: ModuleSlotType, slotIndex: Int) {
        modules.racks.getValue(slotType)[slotIndex] = null
    }

    /**
     * Finds the module by identity; if it isn't in this fit's rack, this throws
     * IllegalArgumentException.
     */
    override fun Fit.removeModule(module: Module) {
        val rack = modules.racks.getValue(module.type.slotType)
        val index = rack.indexOfFirst { it === module }
        require(index >= 0) { "$module is not fitted to $this" }
        rack[index] = null
    }

    /**
     * newOrder maps each old index to a new one, so [A, null, B] with 0 and 2 swapped becomes [B,
     * null, A]. Empty slots end up wherever no module lands, and if two modules map to one index,
     * the later one wins.
     */
    override fun Fit.reorderModules(slotType: ModuleSlotType, newOrder: (Int) -> Int) {
        val rack = modules.racks.getValue(slotType)
        val reordered = MutableList<Module?>(rack.size) { null }
        rack.forEachIndexed { index, module -> if (module != null) reordered[newOrder(index)] = module }
        // Only slots whose content changed are written, so unchanged slots cause no state writes.
        for (index in rack.indices) if (rack[index] !== reordered[index]) rack[index] = reordered[index]
    }

    override fun Module.setState(newState: Module.State) {
        stateState.value = newState
    }

    /**
     * Each call creates a new Charge item, unlike the tactical mode, whose item is kept.
     */
    override fun Module.setCharge(charge: ChargeType) {
        chargeState.value = Charge(engine, this, charge)
    }

    override fun Module.removeCharge() {
        chargeState.value = null
    }

    override fun Fit.addDroneGroup(droneType: DroneType, size: Int, index: Int?): DroneGroup =
        drones.list.insert(index, DroneGroup(engine, this, droneType, size))

    override fun Fit.removeDroneGroup(droneGroup: DroneGroup) {
        drones.list.remove(droneGroup)
    }

    override fun DroneGroup.setActive(isActive: Boolean) {
        activeState.value = isActive
    }

    override fun DroneGroup.setSize(size: Int) {
        sizeState.value = size
    }

    override fun Fit.addCargoItem(itemType: EveItemType, amount: Int, index: Int?): CargoItem =
        cargohold.list.insert(index, CargoItem(engine, this, itemType, amount))

    override fun Fit.removeCargoItem(cargoItem: CargoItem) {
        cargohold.list.remove(cargoItem)
    }

    override fun CargoItem.setAmount(amount: Int) {
        amountState.value = amount
    }

    /**
     * Because the item is removed before it is inserted, the index counts positions without it:
     * moving A of [A, B, C] to 2 gives [B, C, A].
     */
    override fun CargoItem.moveTo(index: Int) {
        val list = fit.cargohold.list
        list.remove(this)
        list.insert(index, this)
    }

    /**
     * Keyed by the type's slot index, so an implant already in that slot is replaced.
     */
    override fun Fit.fitImplant(implantType: ImplantType): Implant =
        Implant(engine, this, implantType).also { implants.bySlot[implantType.slotIndex] = it }

    override fun Fit.removeImplant(slotIndex: Int) {
        implants.bySlot.remove(slotIndex)
    }

    override fun Fit.fitBooster(boosterType: BoosterType): Booster =
        Booster(engine, this, boosterType).also { boosters.bySlot[it.slotIndex] = it }

    override fun Fit.removeBooster(slotIndex: Int) {
        boosters.bySlot.remove(slotIndex)
    }

    /**
     * Stores the flag per side effect, which decides whether modifiers tied to that side effect
     * apply.
     */
    override fun Booster.setSideEffectActive(sideEffect: BoosterType.SideEffect, active: Boolean) {
        activeSideEffects[sideEffect] = active
    }

    override fun Fit.addEnvironment(environmentType: EnvironmentType, index: Int?): Environment =
        environmentList.insert(index, Environment(engine, this, environmentType))

    override fun Fit.removeEnvironment(environment: Environment) {
        environmentList.remove(environment)
    }

    /**
     * The new effect always has this fit as its target and the given fit as its source.
     */
    private fun Fit.addRemoteEffect(source: Fit, kind: RemoteEffect.Kind, index: Int?): RemoteEffect =
        effectSet(kind).list.insert(index, RemoteEffect(source, this, kind))

    private fun Fit.effectSet(kind: RemoteEffect.Kind) = when (kind) {
        RemoteEffect.Kind.COMMAND -> remoteEffects.command
        RemoteEffect.Kind.HOSTILE -> remoteEffects.hostile
        RemoteEffect.Kind.FRIENDLY -> remoteEffects.friendly
    }

    override fun Fit.addCommandEffect(source: Fit, index: Int?) = addRemoteEffect(source, RemoteEffect.Kind.COMMAND, index)
    override fun Fit.removeCommandEffect(effect: RemoteEffect) {
        remoteEffects.command.list.remove(effect)
    }

    override fun Fit.addHostileEffect(source: Fit, index: Int?) = addRemoteEffect(source, RemoteEffect.Kind.HOSTILE, index)
    override fun Fit.removeHostileEffect(effect: RemoteEffect) {
        remoteEffects.hostile.list.remove(effect)
    }

    override fun Fit.addFriendlyEffect(source: Fit, index: Int?) = addRemoteEffect(source, RemoteEffect.Kind.FRIENDLY, index)
    override fun Fit.removeFriendlyEffect(effect: RemoteEffect) {
        remoteEffects.friendly.list.remove(effect)
    }

    /**
     * The auxiliary fit that holds this fit's standalone effects of the given kind (null kind:
     * the drones of incoming damage), with its remote effect on this fit.
     */
    private fun Fit.auxiliaryFit(kind: RemoteEffect.Kind?): Pair<Fit, RemoteEffect?> {
        // There is at most one auxiliary fit per owner and kind. A new one copies the owner's ship
        // type and skill set.
        val existing = engine.fits.firstOrNull { it.auxiliaryFitOf === this && it.auxiliaryKind == kind }
        val auxFit = existing ?: Fit(engine, ship.type, skillSet, auxiliaryFitOf = this).also {
            it.auxiliaryKind = kind
            engine.fits.add(it)
        }
        // The drones of incoming damage act through a DamageEffect.Drone, so their fit gets no
        // remote effect.
        if (kind == null) return auxFit to null
        // An existing effect from the auxiliary fit is reused; otherwise one is appended.
        val effect = effectSet(kind).list.firstOrNull { it.source === auxFit } ?: addRemoteEffect(auxFit, kind, null)
        return auxFit to effect
    }

    /**
     * Assistive types go to the friendly auxiliary fit and all others to the hostile one.
     */
    private fun kindOf(type: EveItemType) =
        if (engine.data.isAssistive(type)) RemoteEffect.Kind.FRIENDLY else RemoteEffect.Kind.HOSTILE

    override fun Fit.addModuleEffect(moduleType: ModuleType, index: Int?): ModuleEffect? {
        val (auxFit, effect) = auxiliaryFit(kindOf(moduleType))
        val rack = auxFit.modules.racks.getValue(moduleType.slotType)
        // Returns null when the auxiliary fit's rack for that slot type has no empty slot left.
        val slotIndex = rack.indexOfFirst { it == null }.takeIf { it >= 0 } ?: return null
        val module = auxFit.fitModule(moduleType, slotIndex)
        // The module is made active because a remote effect only counts modules that are at least
        // ACTIVE. The effect is non-null here, since the kind passed in isn't null.
        module.stateState.value = Module.State.ACTIVE
        return remoteEffects.moduleEffects.insert(index, ModuleEffect(module, effect!!))
    }

    override fun Fit.removeModuleEffect(effect: ModuleEffect) {
        remoteEffects.moduleEffects.remove(effect)
        // Only the module leaves the auxiliary fit; the auxiliary fit and its remote effect stay.
        effect.module.fit.removeModule(effect.module)
    }

    override fun Fit.addDroneEffect(droneType: DroneType, size: Int, index: Int?): DroneEffect {
        val (auxFit, effect) = auxiliaryFit(kindOf(droneType))
        val droneGroup = auxFit.addDroneGroup(droneType, size)
        // The group is made active because a remote effect only counts active drone groups.
        droneGroup.activeState.value = true
        return remoteEffects.droneEffects.insert(index, DroneEffect(droneGroup, effect!!))
    }

    override fun Fit.removeDroneEffect(effect: DroneEffect) {
        remoteEffects.droneEffects.remove(effect)
        effect.droneGroup.fit.drones.list.remove(effect.droneGroup)
    }

    override fun Fit.addDamageEffect(amount: Int, damagingFit: Fit, index: Int?): DamageEffect =
        incomingDamage.effectList.insert(index, DamageEffect.Fit(this, amount, damagingFit))

    override fun Fit.addDamageEffect(amount: Int, chargeType: ChargeType, index: Int?): DamageEffect =
        incomingDamage.effectList.insert(index, DamageEffect.Ammo(this, amount, chargeType))

    /**
     * The amount becomes the drone group's size, and the group lives in the auxiliary fit with no
     * kind.
     */
    override fun Fit.addDamageEffect(amount: Int, droneType: DroneType, index: Int?): DamageEffect {
        val (auxFit, _) = auxiliaryFit(null)
        val droneGroup = auxFit.addDroneGroup(droneType, amount)
        droneGroup.activeState.value = true
        return incomingDamage.effectList.insert(index, DamageEffect.Drone(this, droneGroup))
    }

    override fun Fit.addDamageEffect(damageType: DamageType, damage: Double, index: Int?): DamageEffect =
        incomingDamage.effectList.insert(index, DamageEffect.ExactType(this, damageType, damage))

    override fun Fit.removeDamageEffect(effect: DamageEffect) {
        incomingDamage.effectList.remove(effect)
        // A drone damage effect also takes its group out of the auxiliary fit.
        if (effect is DamageEffect.Drone) effect.droneGroup.fit.drones.list.remove(effect.droneGroup)
    }

    /**
     * Throws IllegalArgumentException for a type without a mutation, and otherwise stores the
     * value both on the mutation and in the engine.
     */
    override fun EveItemType.setMutatedAttributeValue(attribute: Attribute<*>, value: Double) {
        val mutation = requireNotNull(mutation) { "$name is not a mutated type" }
        mutation.setAttributeValue(attribute, value)
        engine.setMutatedValue(this, attribute, value)
    }

    override fun <T> T.pinPropertyValue(
        attribute: Attribute<*>,
        dependencies: Collection<AttributeProperty<*>>,
        valueComputation: (retrieveDependencyValue: (AttributeProperty<*>) -> Double) -> Double
    ) where T : EveItem<*>, T : FitItem {
        // The computation reads properties through a function that returns their doubleValue. The
        // pin runs inside the property's derivedStateOf, so those reads are tracked and the pinned
        // value recomputes when they change.
        anyProperty(attribute).pin = { valueComputation { it.doubleValue } }
    }

    override fun <T> T.unpinPropertyValue(attribute: Attribute<*>) where T : EveItem<*>, T : FitItem {
        // With no pin, the property goes back to its computed value.
        anyProperty(attribute).pin = null
    }

    /**
     * The cast relies on enabledState being a MutableState, as it is for the remote and damage
     * effects, which create it with mutableStateOf.
     */
    override fun FitItemWithEnabledState.setEnabled(isEnabled: Boolean) {
        (enabledState as MutableState<Boolean>).value = isEnabled
    }
}
