/*
 * Holds one ship fit as Compose snapshot state and derives from it, for each item, the modifiers
 * that apply to it. The derived routing state walks every item of the fit plus the pilot's skill
 * items and takes each active spec that does not target another fit. It then adds the TARGET specs
 * of items projected onto this fit by enabled remote effects, and the warfare buff modifiers. It
 * indexes the result by target and attribute and by source. EveItem.computeValue reads it through
 * modifiersOn and appliedEffects reads it through modifiersFrom. The content holders are inner
 * classes over snapshot lists and maps, so any change to them recomputes the routing and Fitting's
 * derived rack sizes and resources.
 */
package ixlavik.fitting

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import eve.data.Attribute
import eve.data.AttributeModifier.Domain
import eve.data.AttributeModifier.Filter
import eve.data.AttributeModifier.Operation
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.FitEveItem
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Ship
import ixlavik.fitting.items.Skill
import ixlavik.fitting.items.Subsystem
import ixlavik.fitting.items.TacticalMode
import ixlavik.fitting.items.WarfareBuffs
import eve.data.types.ShipType

/**
 * A ship with everything fitted to it and the effects on it. Fits are compared by identity.
 */
class Fit internal constructor(
    internal val engine: FittingEngine,
    shipType: ShipType,
    skillSet: SkillSet,
    /** The fit that owns this one when this is an auxiliary fit holding standalone remote effects. */
    val auxiliaryFitOf: Fit? = null,
) {
    /** For an auxiliary fit, the kind of remote effect it holds (null: incoming damage drones). */
    internal var auxiliaryKind: RemoteEffect.Kind? = null

    /**
     * Snapshot state behind skillSet; modifier magnitudes read levels through it when they are
     * evaluated, so swapping the skill set changes them without rebuilding the routing.
     */
    internal val skillSetState = mutableStateOf(skillSet)

    val skillSet: SkillSet
        get() = skillSetState.value

    /**
     * The ship item is created once per fit from the constructor's type; Fitting, Drones and
     * Cargohold read their totals from its properties.
     */
    val ship: Ship = Ship(engine, this, shipType)

    /**
     * Each holder is an inner class so it can reach the fit's ship, fitting and racks directly.
     */
    val modules = Modules()
    val drones = Drones()
    val implants = Implants()
    val boosters = Boosters()
    val cargohold = Cargohold()

    /**
     * Mutable only inside the module; callers see it through environments as a read-only list.
     */
    internal val environmentList = mutableStateListOf<Environment>()
    val environments: List<Environment>
        get() = environmentList

    val remoteEffects = RemoteEffects()
    val incomingDamage = IncomingDamage(this)
    val warfareBuffs = WarfareBuffs(engine, this, shipType)

    /**
     * Keyed by kind, so a fit holds at most one subsystem of each kind; rack sizes in Fitting sum
     * the slots these add.
     */
    internal val subsystems = mutableStateMapOf<SubsystemType.Kind, Subsystem>()

    /** The subsystem of each kind; null for ships without subsystems. */
    val subsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem?>?
        get() = if (ship.type.usesSubsystems) valueByEnum { kind: SubsystemType.Kind -> subsystems[kind] } else null

    /**
     * Null while no tactical mode is set; allItems then leaves it out.
     */
    internal val tacticalModeState = mutableStateOf<TacticalMode?>(null)
    val tacticalMode: TacticalMode?
        get() = tacticalModeState.value

    /** Values the project attaches to the fit. */
    val extras: MutableMap<String, Any?> = mutableStateMapOf()

    val fitting = Fitting(this)
    val defenses = Defenses(this)
    val capacitor = Capacitor(this)
    val targeting = Targeting(this)
    val propulsion = Propulsion(this)
    val electronicWarfare = ElectronicWarfare(this)

    /** The items that stand for the pilot's skills, created for the skills that have effects. */
    internal val skills: List<Skill> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Built once, on first use, only for skill types whose specs are non-empty; these items
        // are not in allItems, so routing appends them to the sources itself.
        engine.eveData.skillTypes.filter { engine.data.specsOf(it).isNotEmpty() }.map { Skill(engine, this, it) }
    }

    /**
     * Always asks the current skill set, so a level read here follows setSkillSet.
     */
    internal fun levelOf(skillType: SkillType): Int = skillSet.levelOf(skillType)
    internal fun levelOf(skillTypeId: Int): Int = skillSet.levelOf(skillTypeId)

    // Modifiers

    /** All items of the fit. */
    internal fun allItems(): List<EveItem<*>> = buildList {
        // Charges are not stored on the fit but collected from the modules' loaded charges. The
        // list covers every item of the fit except skills, including modules past the rack size
        // and cargo.
        add(ship)
        addAll(modules.all)
        modules.all.mapNotNullTo(this) { it.loadedCharge }
        addAll(drones.all)
        addAll(implants.fitted)
        addAll(boosters.fitted)
        addAll(subsystems.values)
        tacticalMode?.let(::add)
        addAll(environments)
        add(warfareBuffs)
        addAll(cargohold.contents)
    }

    /**
     * Both indexes are rebuilt together whenever any state read while routing changes.
     */
    private class Routing(
        val byTarget: Map<EveItem<*>, Map<Attribute<*>, List<RoutedModifier>>>,
        val bySource: Map<EveItem<*>, List<RoutedModifier>>,
    )

    /**
     * A derived state, so it is recomputed only after a snapshot value read inside it changes,
     * then cached for modifiersOn and modifiersFrom.
     */
    private val routing: State<Routing> = derivedStateOf {
        val routed = mutableListOf<RoutedModifier>()
        /**
         * Sources that are not FitEveItem carry no specs and are skipped; TARGET specs are left
         * for the fits they are projected onto.
         */
        for (source in allItems() + skills) {
            if (source !is FitEveItem<*>) continue
            for (spec in source.activeSpecs()) {
                if (spec.domain == Domain.TARGET) continue
                for (target in targetsOf(source, spec)) routed += spec.route(source, target, null)
            }
        }
        // Effects projected by other fits onto this fit
        for (effect in remoteEffects.allEffects) {
            // A disabled remote effect contributes nothing, but stays in its list.
            if (!effect.enabled) continue
            for (source in effect.projectingItems()) {
                if (source !is FitEveItem<*>) continue
                for (spec in source.activeSpecs()) {
                    // Only the TARGET specs of the projecting items apply here, and targetsOf
                    // resolves them against this fit, with the effect kept as the modifier's
                    // context.
                    if (spec.domain != Domain.TARGET) continue
                    for (target in targetsOf(source, spec)) routed += spec.route(source, target, effect)
                }
            }
        }
        routed += warfareBuffModifiers(::targetsOf)
        /**
         * A modifier with no attribute is kept in bySource, so it still appears in the source's
         * applied effects, but never in byTarget. Example: module M boosting attribute A of ship S
         * ends up in byTarget[S][A] and bySource[M].
         */
        Routing(
            byTarget = routed.groupBy { it.target }.mapValues { (_, list) -> list.filter { it.attribute != null }.groupBy { it.attribute!! } },
            bySource = routed.groupBy { it.source },
        )
    }

    /**
     * The items of this fit a modifier of the source applies to: the domain item itself, or the
     * fit's modules, charges and drones the filter selects. For TARGET modifiers this fit is the
     * targeted one.
     */
    private fun targetsOf(source: EveItem<*>, spec: ModifierSpec): List<EveItem<*>> {
        // A lambda, so charges are collected only for the filters that need them.
        val charges = { modules.all.mapNotNull { it.loadedCharge } }
        val candidates: List<EveItem<*>> = when (spec.filter) {
            // ITEM picks a single item by domain. A module with no charge, or a source of the
            // wrong kind for CHARGE or LAUNCHER, yields null, which listOfNotNull turns into no
            // target.
            Filter.ITEM -> listOfNotNull(
                when (spec.domain) {
                    Domain.SELF -> source
                    Domain.SHIP, Domain.CHARACTER, Domain.TARGET -> ship
                    Domain.CHARGE -> (source as? Module)?.loadedCharge
                    Domain.LAUNCHER -> (source as? Charge)?.module
                }
            )
            // Every filter except ITEM offers a pool of candidates, which spec.matches then
            // narrows by item type.
            Filter.LOCATION, Filter.REQUIRED_SKILL -> modules.all + charges()
            Filter.GROUP -> modules.all + implants.fitted
            Filter.OWNER_REQUIRED_SKILL -> charges() + drones.all
        }
        return candidates.filter { spec.matches(it.type) }
    }

    /**
     * The magnitude is a lambda run each time the modifier is read, so changes to the source
     * property or skill level show up without rerouting.
     */
    private fun ModifierSpec.route(source: EveItem<*>, target: EveItem<*>, context: RemoteEffect?): RoutedModifier {
        // Looked up once while routing; doubleProperty returns the item's cached property for that
        // attribute.
        val sourceProperty = modifier.sourceAttribute?.let { source.doubleProperty(it) }
        // With no source attribute the modifier's constant applies, or 0.0 when it has none.
        val constant = modifier.value ?: 0.0
        // The skill level comes from the source's own fit. For example, a projected item uses its
        // own pilot's skills; an item with no host fit uses this fit.
        val sourceFit = source.hostFit ?: this@Fit
        return RoutedModifier(source, target, modifiedAttribute, operation, context) {
            val magnitude = sourceProperty?.doubleValue ?: constant
            val levelSkillId = perLevelOfSkillId
            if (levelSkillId == null) magnitude else scaledByLevel(magnitude, operation, sourceFit.levelOf(levelSkillId))
        }
    }

    /**
     * Empty when nothing modifies that attribute of the item.
     */
    internal fun modifiersOn(item: EveItem<*>, attribute: Attribute<*>): List<RoutedModifier> =
        routing.value.byTarget[item]?.get(attribute).orEmpty()

    internal fun modifiersFrom(item: EveItem<*>): List<RoutedModifier> =
        routing.value.bySource[item].orEmpty()

    /** The fits this fit has remote effects on. */
    internal fun projectedOnto(): List<Fit> =
        engine.fits.filter { fit -> fit !== this && fit.remoteEffects.allEffects.any { it.source === this } }

    /**
     * Includes the identity hash, because two fits of the same ship are different fits.
     */
    override fun toString() = "Fit(${ship.type.name})@${Integer.toHexString(System.identityHashCode(this))}"

    // Contents

    inner class Modules internal constructor() {
        /**
         * Each rack is filled with maxSlotCount nulls up front, so modules are addressed by slot
         * index and a null marks an empty slot.
         */
        internal val racks: Map<ModuleSlotType, SnapshotStateList<Module?>> =
            ModuleSlotType.entries.associateWith { slotType ->
                mutableStateListOf<Module?>().apply { repeat(slotType.maxSlotCount) { add(null) } }
            }

        /** All slots of the rack, including those past the rack's current size. */
        fun slotsInRack(slotType: ModuleSlotType): List<Module?> = racks.getValue(slotType)

        /**
         * Drops the slots past the current rack size, such as those a removed subsystem no longer
         * provides.
         */
        fun slotsLimitedByRackSize(slotType: ModuleSlotType): List<Module?> =
            racks.getValue(slotType).take(fitting.slots[slotType])

        /** The number of slots to show and store: the rack size, or more if a slot past it is taken. */
        fun relevantSlotCount(slotType: ModuleSlotType): Int {
            // Example: a rack size of 3 with a module in slot 5 gives lastTaken 5 and a count of
            // max(3, 6) = 6. An empty rack gives -1 and the rack size.
            val lastTaken = racks.getValue(slotType).indexOfLast { it != null }
            return maxOf(fitting.slots[slotType], lastTaken + 1)
        }

        /**
         * An index outside the rack reads as an empty slot rather than throwing.
         */
        fun inSlot(slotType: ModuleSlotType, slotIndex: Int): Module? = racks.getValue(slotType).getOrNull(slotIndex)

        fun inSlot(slot: ModuleSlot): Module? = inSlot(slot.slotType, slot.index)

        /**
         * Ordered by slot type, then slot index; empty slots are skipped and modules past the rack
         * size are kept.
         */
        val all: List<Module>
            get() = ModuleSlotType.entries.flatMap { racks.getValue(it).filterNotNull() }
    }

    inner class Drones internal constructor() {
        internal val list = mutableStateListOf<DroneGroup>()

        val all: List<DroneGroup>
            get() = list

        /**
         * False when the ship's drone capacity is zero or less.
         */
        val canFitDrones: Boolean
            get() = ship.droneCapacity.doubleValue > 0

        val controlRange: AttributeProperty<Double>
            get() = ship.droneControlRange
    }

    inner class Implants internal constructor() {
        /**
         * Keyed by slot index; fitted sorts by the type's slot index, while slots leaves null in
         * unused indexes. Example: keys {1, 4} give five entries, of which three are null; an
         * empty map gives an empty list.
         */
        internal val bySlot = mutableStateMapOf<Int, Implant>()

        val fitted: List<Implant>
            get() = bySlot.values.sortedBy { it.type.slotIndex }

        val slots: List<Implant?>
            get() = List((bySlot.keys.maxOrNull() ?: -1) + 1) { bySlot[it] }

        fun inSlot(slotIndex: Int): Implant? = bySlot[slotIndex]
    }

    inner class Boosters internal constructor() {
        internal val bySlot = mutableStateMapOf<Int, Booster>()

        /**
         * Same layout as the implants, but sorted by the booster's own slotIndex.
         */
        val fitted: List<Booster>
            get() = bySlot.values.sortedBy { it.slotIndex }

        val slots: List<Booster?>
            get() = List((bySlot.keys.maxOrNull() ?: -1) + 1) { bySlot[it] }

        fun inSlot(slotIndex: Int): Booster? = bySlot[slotIndex]
    }

    inner class Cargohold internal constructor() {
        internal val list = mutableStateListOf<CargoItem>()

        val contents: List<CargoItem>
            get() = list

        /**
         * Used volume is each item's volume times its amount, summed; 10 items of 5.0 give 50.0.
         */
        val capacity: Resource<Double> = Resource(
            total = { ship.cargoCapacity.doubleValue },
            used = { list.sumOf { it.type.volume * it.amount } },
            subtract = Double::minus,
        )
    }

    /** A resource of the fit, such as CPU, and how much of it is used. */
    class Resource<Value : Number> internal constructor(
        total: () -> Value,
        used: () -> Value,
        private val subtract: (Value, Value) -> Value,
    ) {
        /**
         * Each side is a derived state, so total and used are cached until the properties they
         * read change.
         */
        private val totalState = derivedStateOf(total)
        private val usedState = derivedStateOf(used)

        val total: Value
            get() = totalState.value

        val used: Value
            get() = usedState.value

        /**
         * Number has no generic subtraction, so each resource supplies one, for example free =
         * minus(total, used).
         */
        fun minus(a: Value, b: Value): Value = subtract(a, b)
    }

    /**
     * Each set lists its RemoteEffects, while the standalone module and drone effects live in
     * shared lists; a set's module and drone views keep those whose remote effect is in that set's
     * list.
     */
    inner class RemoteEffects internal constructor() {
        val command = EffectSet()
        val hostile = EffectSet()
        val friendly = EffectSet()

        internal val moduleEffects = mutableStateListOf<ModuleEffect>()
        internal val droneEffects = mutableStateListOf<DroneEffect>()

        /** The standalone module effects, in the order they were added. */
        val allModule: List<ModuleEffect>
            get() = moduleEffects

        /** The standalone drone effects, in the order they were added. */
        val allDrone: List<DroneEffect>
            get() = droneEffects

        /**
         * Read by routing; the order is command, then hostile, then friendly.
         */
        internal val allEffects: List<RemoteEffect>
            get() = command.list + hostile.list + friendly.list

        inner class EffectSet internal constructor() {
            internal val list = mutableStateListOf<RemoteEffect>()

            /** The effects whose source is a real fit, not an auxiliary one. */
            val allExcludingAuxiliary: List<RemoteEffect>
                get() = list.filter { it.source.auxiliaryFitOf == null }

            val module: List<ModuleEffect>
                get() = moduleEffects.filter { it.remoteEffect in list }

            val drone: List<DroneEffect>
                get() = droneEffects.filter { it.remoteEffect in list }
        }
    }
}

/** The sizes of the racks. */
class RackSizes internal constructor(private val size: (ModuleSlotType) -> Int) {
    /**
     * Calls the function on every read; Fitting passes one that reads its derived rack size.
     */
    operator fun get(slotType: ModuleSlotType): Int = size(slotType)
}

/** The fit's fitting resources and rack sizes. */
class Fitting internal constructor(private val fit: Fit) {
    private val ship get() = fit.ship

    /**
     * Per slot type: the ship's rack size plus the slots subsystems add, clamped to
     * 0..maxSlotCount. Example: 6 + 4 with a maximum of 8 gives 8.
     */
    private val rackSizes = ModuleSlotType.entries.associateWith { slotType ->
        derivedStateOf {
            val subsystemSlots = fit.subsystems.values.sumOf { it.slotsAdded(slotType) }
            (ship.rackSize(slotType) + subsystemSlots).coerceIn(0, slotType.maxSlotCount)
        }
    }

    val slots = RackSizes { rackSizes.getValue(it).value }

    val cpu: Fit.Resource<Double> = Fit.Resource(
        total = { ship.cpuOutput.doubleValue },
        used = { ship.cpuLoad.doubleValue },
        subtract = Double::minus,
    )

    val power: Fit.Resource<Double> = Fit.Resource(
        total = { ship.powerOutput.doubleValue },
        used = { ship.powerLoad.doubleValue },
        subtract = Double::minus,
    )

    val calibration: Fit.Resource<Double> = Fit.Resource(
        total = { ship.calibration.doubleValue },
        used = { ship.calibrationLoad.doubleValue },
        subtract = Double::minus,
    )

    /**
     * The total truncates the ship property with toInt; used counts every fitted module, including
     * those past the rack size.
     */
    val turretHardpoints: Fit.Resource<Int> = Fit.Resource(
        total = { ship.turretHardpoints.value.toInt() },
        used = { fit.modules.all.count { it.type.usesTurretHardpoint } },
        subtract = Int::minus,
    )

    val launcherHardpoints: Fit.Resource<Int> = Fit.Resource(
        total = { ship.launcherHardpoints.value.toInt() },
        used = { fit.modules.all.count { it.type.usesLauncherHardpoint } },
        subtract = Int::minus,
    )

    /** Why the fit is not valid as fitted, or an empty list if it is. */
    val problems: List<String>
        get() = buildList {
            // Each check adds one message; the list is built anew on each read from the cached
            // resource values.
            if (cpu.used > cpu.total) add("CPU use exceeds the ship's CPU output")
            if (power.used > power.total) add("Power use exceeds the ship's powergrid output")
            if (calibration.used > calibration.total) add("Calibration use exceeds the ship's calibration")
            if (turretHardpoints.used > turretHardpoints.total) add("Too many turrets fitted")
            if (launcherHardpoints.used > launcherHardpoints.total) add("Too many launchers fitted")
            for (slotType in ModuleSlotType.entries) {
                // One message per rack, however many modules sit past its size.
                if (fit.modules.slotsInRack(slotType).drop(slots[slotType]).any { it != null })
                    add("Modules fitted past the ${slotType.name.lowercase()} rack")
            }
        }
}

/** Scales a per-level magnitude to the given skill level. */
internal fun scaledByLevel(
    magnitude: Double,
    operation: Operation,
    level: Int,
): Double = when (operation) {
    // Additive operations scale linearly: ADD 5 at level 3 gives 15, and level 0 gives 0.
    Operation.ADD,
    Operation.SUBTRACT,
    Operation.ADD_PERCENT -> magnitude * level
    // Multiplicative operations compound: 1.05 at level 3 gives 1.157625, and level 0 gives 1.
    Operation.PRE_MULTIPLY,
    Operation.POST_MULTIPLY,
    Operation.POST_DIVIDE -> Math.pow(magnitude, level.toDouble())
    // The factor is a percentage: 110 at level 2 gives 100 * 1.1^2 = 121, and level 0 gives 100.
    // Any other operation keeps the magnitude unchanged.
    Operation.MULTIPLY_PERCENT -> 100 * Math.pow(magnitude / 100, level.toDouble())
    else -> magnitude
}
