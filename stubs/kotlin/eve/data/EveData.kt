// Stand-in for the game-data library (eve.data): the game data, loaded from its JSON data file,
// and its lookups.
package eve.data

import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.MiscItemType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap


/**
 * The game data: attributes, effects, groups, the market tree and all item types.
 */
class EveData private constructor(file: DataFile) {

    /** The attributes. */
    val attributes: Attributes

    /** The effects, by name. */
    val effects: Map<String, Effect>

    /** The categories, by id. */
    val categories: Map<Int, Category>

    /** The groups, by id. */
    val groupById: Map<Int, Group>

    /** The groups the code refers to by name. */
    val groups: Groups

    /** The races. */
    val races: Races

    /** The meta groups. */
    val metaGroups: MetaGroups

    /** The market tree. */
    val marketGroups: MarketGroups

    /** Every item type, in the data file's order. */
    val itemTypes: List<EveItemType>

    private val itemTypeById: Map<Int, EveItemType>

    val shipTypes: List<ShipType>
    val moduleTypes: List<ModuleType>
    val chargeTypes: List<ChargeType>
    val droneTypes: List<DroneType>
    val boosterTypes: List<BoosterType>
    val subsystemTypes: List<SubsystemType>
    val tacticalModeTypes: List<TacticalModeType>
    val environmentTypes: List<EnvironmentType>
    val skillTypes: List<SkillType>
    val miscItemTypes: List<MiscItemType>

    /** The implant types. */
    val implantTypes: ImplantTypes

    /** The implant sets. */
    val implantSets: List<ImplantSet>

    /** The mutaplasmids, by id. */
    val mutaplasmidById: Map<Int, Mutaplasmid>

    /** The ship types, by exact name. */
    val shipTypeByName: Map<String, ShipType>

    /** The item types in each market group (directly in it, not in its descendants). */
    val itemTypesByMarketGroup: Map<MarketGroup, List<EveItemType>>

    init {
        attributes = Attributes(file.attributes.map {
            Attribute<Any>(
                id = it.id,
                name = it.name,
                displayName = it.displayName,
                unit = it.unit,
                isStackingPenalized = it.penalized,
                highIsGood = it.highIsGood,
                defaultValue = it.default,
                valueType = Attribute.ValueType.valueOf(it.type.uppercase()),
            )
        })
        effects = file.effects.associate { entry ->
            entry.name to Effect(
                id = entry.id,
                name = entry.name,
                condition = Effect.Condition.valueOf(entry.condition),
                modifiers = entry.modifiers.map { it.toModifier(entry.name) }
            )
        }
        categories = file.categories.associate { it.id to Category(it.id, it.name) }
        groupById = file.groups.associate {
            it.id to Group(it.id, it.name, categories[it.category] ?: error("Group ${it.name} has unknown category ${it.category}"))
        }
        groups = Groups()
        val raceById = file.races.associate { it.id to Race(it.id, it.name) }
        races = Races(raceById)
        val metaGroupById = file.metaGroups.associate { it.id to MetaGroup(it.id, it.name) }
        metaGroups = MetaGroups(metaGroupById)
        val marketGroupById = mutableMapOf<Int, MarketGroup>()
        for (entry in file.marketGroups) {  // Parents are listed before their children
            val parent = entry.parent?.let { marketGroupById[it] ?: error("Market group ${entry.name} is listed before its parent") }
            marketGroupById[entry.id] = MarketGroup(entry.id, entry.name, parent)
        }
        marketGroups = MarketGroups(marketGroupById.values.toList())

        itemTypes = file.types.map { entry -> createItemType(entry, raceById, metaGroupById, marketGroupById) }
        itemTypeById = itemTypes.associateBy { it.itemId }
        require(itemTypeById.size == itemTypes.size) { "Duplicate item type ids" }
        for (entry in file.types) {
            val itemType = itemTypeById.getValue(entry.id)
            itemType.requiredSkills = entry.skills.map { (skillId, level) ->
                SkillRequirement(itemTypeById[skillId] as? SkillType ?: error("${entry.name} requires unknown skill $skillId"), level)
            }
        }

        shipTypes = itemTypes.filterIsInstance<ShipType>()
        moduleTypes = itemTypes.filterIsInstance<ModuleType>()
        chargeTypes = itemTypes.filterIsInstance<ChargeType>()
        droneTypes = itemTypes.filterIsInstance<DroneType>()
        boosterTypes = itemTypes.filterIsInstance<BoosterType>()
        subsystemTypes = itemTypes.filterIsInstance<SubsystemType>()
        tacticalModeTypes = itemTypes.filterIsInstance<TacticalModeType>()
        environmentTypes = itemTypes.filterIsInstance<EnvironmentType>()
        skillTypes = itemTypes.filterIsInstance<SkillType>()
        miscItemTypes = itemTypes.filterIsInstance<MiscItemType>()
        implantTypes = ImplantTypes(itemTypes.filterIsInstance<ImplantType>())

        for (shipType in shipTypes) {
            shipType.usesSubsystems = subsystemTypes.any { it.shipId == shipType.itemId }
            shipType.hasTacticalModes = tacticalModeTypes.any { it.shipId == shipType.itemId }
        }

        implantSets = file.implantSets.map { entry ->
            ImplantSet(entry.name, entry.types.map { implantTypes[it] })
        }
        mutaplasmidById = file.mutaplasmids.associate { entry ->
            entry.id to Mutaplasmid(
                id = entry.id,
                name = entry.name,
                mutatedTypeName = entry.mutatedName,
                targetTypeIds = entry.types.toSet(),
                attributeFactorRanges = entry.attributes.entries.associate { (name, range) ->
                    attributes.require(name) to range[0]..range[1]
                }
            )
        }
        shipTypeByName = shipTypes.associateBy { it.name }
        itemTypesByMarketGroup = itemTypes.filter { it.marketGroup != null }.groupBy { it.marketGroup!! }
    }

    private fun ModifierEntry.toModifier(effectName: String): AttributeModifier {
        val domain = AttributeModifier.Domain.valueOf(domain)
        val filter = AttributeModifier.Filter.valueOf(filter)
        require((source != null) != (value != null)) { "A modifier of $effectName needs exactly one of source and value" }
        require((filter != AttributeModifier.Filter.GROUP) || (group != null)) { "A group modifier of $effectName lacks its group" }
        require((filter !in listOf(AttributeModifier.Filter.REQUIRED_SKILL, AttributeModifier.Filter.OWNER_REQUIRED_SKILL)) || (skill != null)) {
            "A skill modifier of $effectName lacks its skill"
        }
        return AttributeModifier(
            attribute = attributes.require(attribute),
            operation = AttributeModifier.Operation.valueOf(op),
            sourceAttribute = source?.let { attributes.require(it) },
            value = value,
            domain = domain,
            filter = filter,
            groupId = group,
            skillId = skill,
            perLevelOfSkill = perLevelOf,
        )
    }

    private fun createItemType(
        entry: TypeEntry,
        raceById: Map<Int, Race>,
        metaGroupById: Map<Int, MetaGroup>,
        marketGroupById: Map<Int, MarketGroup>,
    ): EveItemType {
        val group = groupById[entry.group] ?: error("${entry.name} has unknown group ${entry.group}")
        val info = ItemTypeInfo(
            itemId = entry.id,
            name = entry.name,
            group = group,
            marketGroup = entry.marketGroup?.let { marketGroupById[it] ?: error("${entry.name} has unknown market group $it") },
            race = entry.race?.let { raceById[it] ?: error("${entry.name} has unknown race $it") },
            metaGroupId = entry.metaGroup?.also { require(it in metaGroupById) { "${entry.name} has unknown meta group $it" } },
            metaLevel = entry.metaLevel,
            variationParentTypeId = entry.parent,
            volume = entry.volume,
            attributeValues = AttributeValues(
                entry.attributes.entries.associateTo(LinkedHashMap()) { (name, value) -> attributes.require(name) to value }
            ),
            effects = (entry.effects + entry.sideEffects.map { it.effect }).distinct().map {
                effects[it] ?: error("${entry.name} has unknown effect $it")
            },
            requiredSkillIds = entry.skills,
            kind = entry.kind,
        )
        return when (group.category.id) {
            CATEGORY_SHIP -> ShipType(info)
            CATEGORY_MODULE -> ModuleType(info)
            CATEGORY_CHARGE -> ChargeType(info)
            CATEGORY_SKILL -> SkillType(info)
            CATEGORY_DRONE -> DroneType(info)
            CATEGORY_SUBSYSTEM -> SubsystemType(info)
            CATEGORY_IMPLANT -> if (group.id == GROUP_BOOSTER) {
                BoosterType(info) { boosterType ->
                    entry.sideEffects.map {
                        BoosterType.SideEffect(boosterType, attributes.require(it.attribute), effects.getValue(it.effect))
                    }
                }
            } else ImplantType(info)
            else -> when (group.id) {
                GROUP_TACTICAL_MODE -> TacticalModeType(info)
                GROUP_ENVIRONMENT -> EnvironmentType(info)
                else -> MiscItemType(info)
            }
        }
    }


    // Lookups by id and by name. The throwing forms fail for unknown ids and names.

    fun itemTypeOrNull(id: Int): EveItemType? = itemTypeById[id]
    fun itemType(id: Int): EveItemType = itemTypeById[id] ?: throw NoSuchElementException("No item type with id $id")

    private val itemTypeByName: Map<String, EveItemType> = itemTypes.associateBy { it.name }

    /** The ids of item types the code refers to. */
    val itemTypeIds: ItemTypeIds = ItemTypeIds()

    private inline fun <reified T : EveItemType> byId(id: Int): T? = itemTypeById[id] as? T
    private inline fun <reified T : EveItemType> byName(name: String): T? = itemTypeByName[name] as? T
    private inline fun <reified T : EveItemType> requireById(id: Int): T =
        byId(id) ?: throw NoSuchElementException("No ${T::class.simpleName} with id $id")
    private inline fun <reified T : EveItemType> requireByName(name: String): T =
        byName(name) ?: throw NoSuchElementException("No ${T::class.simpleName} named \"$name\"")

    fun shipType(id: Int): ShipType = requireById(id)
    fun shipType(name: String): ShipType = requireByName(name)
    fun shipTypeOrNull(id: Int): ShipType? = byId(id)
    fun shipTypeOrNull(name: String): ShipType? = byName(name)

    fun moduleType(id: Int): ModuleType = requireById(id)
    fun moduleType(name: String): ModuleType = requireByName(name)
    fun moduleTypeOrNull(id: Int): ModuleType? = byId(id)
    fun moduleTypeOrNull(name: String): ModuleType? = byName(name)

    fun chargeType(id: Int): ChargeType = requireById(id)
    fun chargeType(name: String): ChargeType = requireByName(name)
    fun chargeTypeOrNull(id: Int): ChargeType? = byId(id)
    fun chargeTypeOrNull(name: String): ChargeType? = byName(name)

    fun droneType(id: Int): DroneType = requireById(id)
    fun droneType(name: String): DroneType = requireByName(name)
    fun droneTypeOrNull(id: Int): DroneType? = byId(id)
    fun droneTypeOrNull(name: String): DroneType? = byName(name)

    fun subsystemType(id: Int): SubsystemType = requireById(id)
    fun subsystemTypeOrNull(id: Int): SubsystemType? = byId(id)
    fun subsystemTypeOrNull(name: String): SubsystemType? = byName(name)

    fun boosterType(id: Int): BoosterType = requireById(id)
    fun boosterTypeOrNull(id: Int): BoosterType? = byId(id)
    fun boosterTypeOrNull(name: String): BoosterType? = byName(name)

    fun environmentTypeOrNull(id: Int): EnvironmentType? = byId(id)
    fun environmentTypeOrNull(name: String): EnvironmentType? = byName(name)

    fun tacticalModeTypeOrNull(id: Int): TacticalModeType? = byId(id)

    fun skillTypeOrNull(id: Int): SkillType? = byId(id)

    /** Any item type can be carried as cargo. */
    fun cargoItemType(id: Int): EveItemType = itemType(id)
    fun cargoItemTypeOrNull(id: Int): EveItemType? = itemTypeOrNull(id)
    fun cargoItemTypeOrNull(name: String): EveItemType? = itemTypeByName[name]

    /** The item type with the given id, if it has a market price (is sold on the market). */
    fun pricedItemTypeOrNull(id: Int): EveItemType? = itemTypeById[id]?.takeIf { it.marketGroup != null }

    fun mutaplasmid(id: Int): Mutaplasmid = mutaplasmidById[id] ?: throw NoSuchElementException("No mutaplasmid with id $id")

    private val mutaplasmidByName = mutaplasmidById.values.associateBy { it.name }

    fun mutaplasmidOrNull(name: String): Mutaplasmid? = mutaplasmidByName[name]

    /** The mutaplasmids that can mutate the given type. */
    fun mutaplasmidsFor(itemType: EveItemType): List<Mutaplasmid> = mutaplasmidById.values.filter { it.canMutate(itemType) }

    /**
     * For the name of a mutated item ("Abyssal Damage Control"), the first type its mutaplasmids
     * mutate; `null` for other names.
     */
    fun abyssalItemReplacement(name: String): EveItemType? =
        mutaplasmidById.values
            .filter { it.mutatedTypeName == name }
            .flatMap { it.targetTypeIds }
            .minOrNull()
            ?.let(::itemTypeOrNull)

    /** The charges that can be loaded into the module, in the data's order. */
    private val chargesByModuleId = ConcurrentHashMap<Int, List<ChargeType>>()

    fun chargesForModule(moduleType: ModuleType): Collection<ChargeType> =
        chargesByModuleId.getOrPut(moduleType.itemId) {
            if (moduleType.chargeGroupIds.isEmpty()) emptyList()
            else chargeTypes.filter { moduleType.canLoadCharge(it) }
        }


    /** Which defense layer a repair drone repairs; `null` for other drones. */
    fun repairedLayerOf(drone: DroneType): RepairedLayer? {
        val values = drone.attributeValues
        return when {
            (values.byNameOrNull("shieldBonus") ?: 0.0) > 0.0 -> RepairedLayer.SHIELD
            (values.byNameOrNull("armorDamageAmount") ?: 0.0) > 0.0 -> RepairedLayer.ARMOR
            (values.byNameOrNull("structureDamageAmount") ?: 0.0) > 0.0 -> RepairedLayer.STRUCTURE
            else -> null
        }
    }

    /** The tactical modes of a tactical destroyer hull, by kind; `null` for other hulls. */
    fun tacticalModesOrNull(shipType: ShipType): ValueByEnum<TacticalModeType.Kind, TacticalModeType>? {
        if (!shipType.hasTacticalModes)
            return null
        val modes = tacticalModeTypes.filter { it.shipId == shipType.itemId }
        return valueByEnum { kind -> modes.first { it.kind == kind } }
    }

    /** The tactical mode a new fit of the hull starts in; `null` for hulls without modes. */
    fun defaultTacticalMode(shipType: ShipType): TacticalModeType? =
        tacticalModesOrNull(shipType)?.get(TacticalModeType.Kind.DEFENSE)

    /** The subsystems that fit the hull, by kind; empty for hulls without subsystems. */
    fun subsystemsOf(shipType: ShipType): ValueByEnum<SubsystemType.Kind, List<SubsystemType>> =
        valueByEnum { kind -> subsystemTypes.filter { (it.shipId == shipType.itemId) && (it.kind == kind) } }

    /** The subsystems a new fit of the hull starts with; `null` for hulls without subsystems. */
    fun defaultSubsystemsOrNull(shipType: ShipType): ValueByEnum<SubsystemType.Kind, SubsystemType>? {
        if (!shipType.usesSubsystems)
            return null
        return subsystemsOf(shipType).let { byKind -> valueByEnum { kind -> byKind[kind].first() } }
    }

    /** Market data that the program warms up in the background; this data set has none. */
    val eveMarketData: EveMarketData by lazy { EveMarketData() }

    /** The hull speculation week; this data set has none. */
    val hullSpeculationWeek: Map<Int, Double> by lazy { emptyMap() }


    /**
     * The attributes, by id and by name.
     */
    class Attributes internal constructor(all: List<Attribute<*>>) : Iterable<Attribute<*>> {

        private val byId = all.associateBy { it.id }
        private val byName = all.associateBy { it.name }

        init {
            require(byId.size == all.size) { "Duplicate attribute ids" }
            require(byName.size == all.size) { "Duplicate attribute names" }
        }

        operator fun get(id: Int): Attribute<*> = byId[id] ?: throw NoSuchElementException("No attribute with id $id")

        fun getOrNull(id: Int): Attribute<*>? = byId[id]

        operator fun get(name: String): Attribute<*>? = byName[name]

        internal fun require(name: String): Attribute<*> = byName[name] ?: error("Unknown attribute $name")

        /** The attribute with the given name, read as a [Double]. */
        @Suppress("UNCHECKED_CAST")
        fun double(name: String): Attribute<Double> = require(name) as Attribute<Double>

        /** The attribute with the given name, read as an [Int]. */
        @Suppress("UNCHECKED_CAST")
        fun int(name: String): Attribute<Int> = require(name) as Attribute<Int>

        /** The attribute with the given name, read as a [Boolean]. */
        @Suppress("UNCHECKED_CAST")
        fun boolean(name: String): Attribute<Boolean> = require(name) as Attribute<Boolean>

        val warpScrambleRange: Attribute<Double> = double("warpScrambleRange")
        val weaponRangeMultiplier: Attribute<Double> = double("weaponRangeMultiplier")
        val probeCanScanShips: Attribute<Boolean> = boolean("probeCanScanShips")

        override fun iterator() = byId.values.iterator()

    }


    /**
     * The implant types, by id and by name.
     */
    class ImplantTypes internal constructor(val all: List<ImplantType>) : Iterable<ImplantType> {

        private val byId = all.associateBy { it.itemId }
        private val byName = all.associateBy { it.name }

        operator fun get(id: Int): ImplantType = byId[id] ?: throw NoSuchElementException("No implant with id $id")

        fun getOrNull(id: Int): ImplantType? = byId[id]

        fun getOrNull(name: String): ImplantType? = byName[name]

        /** The implants of the given slot (1-based). */
        fun inSlot(slot: Int): List<ImplantType> = all.filter { it.slot == slot }

        override fun iterator() = all.iterator()

    }


    /**
     * The groups the code refers to.
     */
    inner class Groups internal constructor() {
        val advancedPulseLaserCrystal: Group = group(374)
        val advancedAutocannonAmmo: Group = group(377)
        private fun group(id: Int) = groupById[id] ?: error("Group $id is missing from the data")
    }


    /**
     * The races.
     */
    class Races internal constructor(private val byId: Map<Int, Race>) : Iterable<Race> {
        val caldari: Race = race(1)
        val minmatar: Race = race(2)
        val amarr: Race = race(4)
        val gallente: Race = race(8)
        val jove: Race = race(16)
        val pirate: Race = race(32)
        val ore: Race = race(128)
        val triglavian: Race = race(135)
        private fun race(id: Int) = byId[id] ?: error("Race $id is missing from the data")
        override fun iterator() = byId.values.iterator()
    }


    /**
     * The meta groups.
     */
    class MetaGroups internal constructor(private val byId: Map<Int, MetaGroup>) : Iterable<MetaGroup> {
        val tech1: MetaGroup = metaGroup(1)
        val tech2: MetaGroup = metaGroup(2)
        val storyline: MetaGroup = metaGroup(3)
        val faction: MetaGroup = metaGroup(4)
        val officer: MetaGroup = metaGroup(5)
        val deadspace: MetaGroup = metaGroup(6)
        operator fun get(id: Int): MetaGroup? = byId[id]
        private fun metaGroup(id: Int) = byId[id] ?: error("Meta group $id is missing from the data")
        override fun iterator() = byId.values.iterator()
    }


    /**
     * The ids of the item types the code refers to (zero when the data lacks one).
     */
    inner class ItemTypeIds internal constructor() {

        private fun id(name: String) = itemTypeByName[name]?.itemId ?: 0

        val shieldHarmonizingCharge = id("Shield Harmonizing Charge")
        val shieldExtensionCharge = id("Shield Extension Charge")
        val activeShieldingCharge = id("Active Shielding Charge")
        val armorEnergizingCharge = id("Armor Energizing Charge")
        val armorReinforcementCharge = id("Armor Reinforcement Charge")
        val rapidRepairCharge = id("Rapid Repair Charge")
        val electronicHardeningCharge = id("Electronic Hardening Charge")
        val electronicSuperiorityCharge = id("Electronic Superiority Charge")
        val sensorOptimizationCharge = id("Sensor Optimization Charge")
        val rapidDeploymentCharge = id("Rapid Deployment Charge")
        val interdictionManeuversCharge = id("Interdiction Maneuvers Charge")
        val evasiveManeuversCharge = id("Evasive Maneuvers Charge")

        val propulsionJammingSkill = id("Propulsion Jamming")
        val sensorLinkingSkill = id("Sensor Linking")
        val targetPaintingSkill = id("Target Painting")
        val weaponDisruptionSkill = id("Weapon Disruption")
        val afterburnerSkill = id("Afterburner")
        val shieldEmissionSystemsSkill = id("Shield Emission Systems")
        val capitalShieldEmissionSystemsSkill = id("Capital Shield Emission Systems")

    }


    companion object {

        internal const val CATEGORY_CELESTIAL = 2
        internal const val CATEGORY_SHIP = 6
        internal const val CATEGORY_MODULE = 7
        internal const val CATEGORY_CHARGE = 8
        internal const val CATEGORY_SKILL = 16
        internal const val CATEGORY_DRONE = 18
        internal const val CATEGORY_IMPLANT = 20
        internal const val CATEGORY_SUBSYSTEM = 32
        internal const val GROUP_BOOSTER = 303
        internal const val GROUP_ENVIRONMENT = 920
        internal const val GROUP_TACTICAL_MODE = 1306

        /** The classpath resource holding the bundled data. */
        const val RESOURCE_PATH = "/eve/data/eve-data.json"

        private val json = Json { ignoreUnknownKeys = false }

        /** Reads game data from a JSON stream in the data file's layout. */
        @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
        fun load(input: InputStream): EveData = EveData(json.decodeFromStream<DataFile>(input))

        /** Reads the bundled game data. */
        fun loadBundled(): EveData {
            val stream = EveData::class.java.getResourceAsStream(RESOURCE_PATH)
                ?: throw IllegalStateException("Game data resource $RESOURCE_PATH is missing")
            return stream.use(::load)
        }

    }

}


/**
 * The market tree.
 */
class MarketGroups internal constructor(val all: List<MarketGroup>) {

    private val childrenByParent: Map<MarketGroup?, List<MarketGroup>> = all.groupBy { it.parent }

    private fun named(name: String) = all.find { it.name == name } ?: error("Market group $name is missing from the data")

    /** The groups at the top of the tree. */
    val roots: List<MarketGroup> get() = childrenOf(null)

    val shipEquipment: MarketGroup = named("Ship Equipment")
    val implants: MarketGroup = named("Implants")
    val attributeEnhancers: MarketGroup = named("Attribute Enhancers")
    val filaments: MarketGroup = named("Filaments")

    /** The direct children of a group (of the root, for `null`). */
    fun childrenOf(group: MarketGroup?): List<MarketGroup> = childrenByParent[group] ?: emptyList()

    /** Whether [ancestor] is [group] or one of its ancestors. */
    fun isAncestorOf(ancestor: MarketGroup, group: MarketGroup): Boolean =
        generateSequence(group) { it.parent }.any { it == ancestor }

}


/**
 * Market data (price points, price history, speculation graphs); this data set has none.
 */
class EveMarketData internal constructor() {
    val pricePoints: Map<Int, Double> by lazy { emptyMap() }
    val priceHistory: Map<Int, List<Double>> by lazy { emptyMap() }
    val speculationWeekGraphs: Map<Int, List<Double>> by lazy { emptyMap() }
}
