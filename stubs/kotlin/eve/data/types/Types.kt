// Stand-in for the game-data library (eve.data.types): the kinds of item types.
package eve.data.types

import eve.data.Attribute
import eve.data.Effect
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ItemSize
import eve.data.ItemTypeInfo
import eve.data.ModuleSlotType
import eve.data.Mutaplasmid


private fun EveItemType.double(name: String): Double? = attributeValues.byNameOrNull(name)

private fun EveItemType.int(name: String): Int? = double(name)?.toInt()

private fun EveItemType.hasEffect(name: String) = effects.any { it.name == name }


/**
 * A ship hull.
 */
class ShipType internal constructor(info: ItemTypeInfo) : EveItemType(info) {

    /** Whether the hull is fitted with subsystems (strategic cruisers). Set when the data loads. */
    var usesSubsystems: Boolean = false
        internal set

    /** Whether the hull has tactical modes (tactical destroyers). Set when the data loads. */
    var hasTacticalModes: Boolean = false
        internal set

    /** The hull's fitting resources and slot layout. */
    val fitting: Fitting by lazy { Fitting() }

    inner class Fitting internal constructor() {
        val slots = Slots(
            high = int("hiSlots") ?: 0,
            med = int("medSlots") ?: 0,
            low = int("lowSlots") ?: 0,
            rig = int("rigSlots") ?: 0,
        )
        val turretHardpoints: Int = int("turretSlotsLeft") ?: 0
        val launcherHardpoints: Int = int("launcherSlotsLeft") ?: 0
        val cpuOutput: Double = double("cpuOutput") ?: 0.0
        val powerOutput: Double = double("powerOutput") ?: 0.0
        val calibration: Double = double("upgradeCapacity") ?: 0.0
        val rigSize: ItemSize? = int("rigSize")?.let(ItemSize::fromAttributeValue)
    }

    class Slots(val high: Int, val med: Int, val low: Int, val rig: Int) {
        operator fun get(slotType: ModuleSlotType) = when (slotType) {
            ModuleSlotType.HIGH -> high
            ModuleSlotType.MEDIUM -> med
            ModuleSlotType.LOW -> low
            ModuleSlotType.RIG -> rig
        }
    }

    /**
     * Whether the module can be fitted to this hull at all: the hull has slots of its kind (and
     * hardpoints, for weapons), the rig size matches, and the module is not restricted to other
     * hulls or ship groups.
     */
    fun canFit(moduleType: ModuleType): Boolean {
        if (!usesSubsystems && (fitting.slots[moduleType.slotType] == 0))
            return false
        if (moduleType.usesTurretHardpoint && !usesSubsystems && (fitting.turretHardpoints == 0))
            return false
        if (moduleType.usesLauncherHardpoint && !usesSubsystems && (fitting.launcherHardpoints == 0))
            return false
        if (moduleType.isRig && (moduleType.rigSize != null) && (moduleType.rigSize != fitting.rigSize))
            return false
        val allowedTypes = moduleType.canFitShipTypes
        val allowedGroups = moduleType.canFitShipGroups
        if (allowedTypes.isEmpty() && allowedGroups.isEmpty())
            return true
        return (itemId in allowedTypes) || (group.id in allowedGroups)
    }

}


/**
 * A module or a drone.
 */
sealed class ModuleOrDroneType(info: ItemTypeInfo) : EveItemType(info) {

    /** Which of an item's effects a range or tracking value is of: its regular one, or its damage. */
    enum class EffectType { Regular, Damage }

}


/**
 * A module, fitted into a high, medium, low or rig slot.
 */
class ModuleType internal constructor(info: ItemTypeInfo) : ModuleOrDroneType(info) {

    val slotType: ModuleSlotType = when {
        hasEffect("hiPower") -> ModuleSlotType.HIGH
        hasEffect("medPower") -> ModuleSlotType.MEDIUM
        hasEffect("loPower") -> ModuleSlotType.LOW
        hasEffect("rigSlot") -> ModuleSlotType.RIG
        else -> throw IllegalArgumentException("Module type $name has no slot effect")
    }

    val isRig: Boolean get() = slotType == ModuleSlotType.RIG

    /** The size of the charges it loads, if it loads sized charges. */
    val chargeSize: ItemSize? = int("chargeSize")?.let(ItemSize::fromAttributeValue)

    /** The size of the rig, for rigs. */
    val rigSize: ItemSize? = int("rigSize")?.let(ItemSize::fromAttributeValue)

    val usesTurretHardpoint: Boolean get() = hasEffect("turretFitted")

    val usesLauncherHardpoint: Boolean get() = hasEffect("launcherFitted")

    /** Whether the module can be activated (otherwise it is passive when online). */
    val isActivable: Boolean get() = effects.any { it.condition >= Effect.Condition.ACTIVE } ||
            (double("duration") != null) || (double("speed") != null)

    /** Whether the module can be overloaded. */
    val isOverloadable: Boolean get() = effects.any { it.condition == Effect.Condition.OVERLOADED }

    val powerNeed: Double? get() = double("power")

    val cpuNeed: Double? get() = double("cpu")

    val calibrationNeed: Double? get() = double("upgradeCost")

    /** The ids of the charge groups the module loads. */
    val chargeGroupIds: Set<Int> = (1..5).mapNotNullTo(mutableSetOf()) { int("chargeGroup$it") }

    /** The volume of charges the module holds, in m³. */
    val capacity: Double get() = double("capacity") ?: 0.0

    /** Whether the module loads charges. */
    val canLoadCharges: Boolean get() = chargeGroupIds.isNotEmpty()

    internal val canFitShipTypes: Set<Int> =
        (1..6).mapNotNullTo(mutableSetOf()) { int("canFitShipType$it") }

    internal val canFitShipGroups: Set<Int> =
        (1..6).mapNotNullTo(mutableSetOf()) { int("canFitShipGroup0$it") }

    /** Whether the charge can be loaded into the module. */
    fun canLoadCharge(charge: ChargeType): Boolean {
        if (charge.group.id !in chargeGroupIds)
            return false
        val chargeSize = chargeSize
        if ((chargeSize != null) && (charge.chargeSize != null) && (chargeSize != charge.chargeSize))
            return false
        return charge.volume <= capacity
    }

    /** Returns a mutated copy of this type. */
    fun mutated(mutaplasmid: Mutaplasmid, name: String, values: Map<Attribute<*>, Double>) =
        ModuleType(info.mutated(mutaplasmid, name, values, this))

}


/**
 * A drone.
 */
class DroneType internal constructor(info: ItemTypeInfo) : ModuleOrDroneType(info) {

    /** Returns a mutated copy of this type. */
    fun mutated(mutaplasmid: Mutaplasmid, name: String, values: Map<Attribute<*>, Double>) =
        DroneType(info.mutated(mutaplasmid, name, values, this))

}


/**
 * A charge: ammunition, missiles, scripts, capacitor booster charges, probes...
 */
class ChargeType internal constructor(info: ItemTypeInfo) : EveItemType(info) {

    val chargeSize: ItemSize? = int("chargeSize")?.let(ItemSize::fromAttributeValue)

    /** The capacitor energy a capacitor booster charge gives, in GJ. */
    val capacitorBonus: Double? get() = double("capacitorBonus")

    /** The sum of the charge's base damage of each type, or `null` if it deals no damage. */
    val totalDamage: Double?
        get() {
            val damages = listOf("emDamage", "thermalDamage", "kineticDamage", "explosiveDamage").mapNotNull { double(it) }
            return if (damages.isEmpty()) null else damages.sum()
        }

    /** Script bonus to the optimal-range bonus of the module it is loaded in, in %. */
    val maxRangeBonusBonus: Double? get() = double("maxRangeBonusBonus")

    /** Script bonus to the missile-velocity bonus of the module it is loaded in, in %. */
    val missileVelocityBonusBonus: Double? get() = double("missileVelocityBonusBonus")

    /** Script bonus to the targeting-range bonus of the module it is loaded in, in %. */
    val maxTargetRangeBonusBonus: Double? get() = double("maxTargetRangeBonusBonus")

}


/**
 * An implant.
 */
class ImplantType internal constructor(info: ItemTypeInfo) : EveItemType(info) {

    /** The implant slot, 1 to 10. */
    val slot: Int = int("implantness") ?: 1

    /** The implant slot, 0 to 9. */
    val slotIndex: Int get() = slot - 1

    /** For attribute enhancers, the bonus to the character attribute they raise. */
    val skillLearningBonus: Int?
        get() = listOf("charismaBonus", "intelligenceBonus", "memoryBonus", "perceptionBonus", "willpowerBonus")
            .mapNotNull { int(it) }
            .maxOrNull()
            ?.takeIf { it > 0 }

}


/**
 * A booster (drug).
 */
class BoosterType internal constructor(info: ItemTypeInfo, sideEffects: (BoosterType) -> List<SideEffect>) : EveItemType(info) {

    /** The booster slot, 1 to 4. */
    val slot: Int = int("boosterness") ?: 1

    /** The booster slot, 0 to 3. */
    val slotIndex: Int get() = slot - 1

    /** The side effects that may befall the user. */
    val sideEffects: List<SideEffect> = sideEffects(this)

    /**
     * A side effect: the effect penalizes a property by the value of [penalizedAttribute] (which
     * fits store, by id, to remember the active side effects).
     */
    class SideEffect internal constructor(
        val boosterType: BoosterType,
        val penalizedAttribute: Attribute<*>,
        val effect: Effect,
    ) {
        override fun toString() = "${boosterType.name}: ${effect.name}"
    }

}


/**
 * A subsystem of a strategic cruiser.
 */
class SubsystemType internal constructor(info: ItemTypeInfo) : EveItemType(info) {

    /**
     * The kinds of subsystems; each hull has one of each. Stored fits keep them in this order.
     */
    enum class Kind(val displayName: String) {
        CORE("Core"),
        DEFENSIVE("Defensive"),
        OFFENSIVE("Offensive"),
        PROPULSION("Propulsion"),
    }

    val kind: Kind = Kind.valueOf(info.kind ?: throw IllegalArgumentException("Subsystem $name has no kind"))

    /** The id of the hull it fits. */
    val shipId: Int = int("fitsToShipType") ?: 0

    val highSlotsAdded: Int get() = int("hiSlotModifier") ?: 0

    val medSlotsAdded: Int get() = int("medSlotModifier") ?: 0

    val lowSlotsAdded: Int get() = int("lowSlotModifier") ?: 0

}


/**
 * A tactical mode of a tactical destroyer.
 */
class TacticalModeType internal constructor(info: ItemTypeInfo) : EveItemType(info) {

    enum class Kind { DEFENSE, SHARPSHOOTER, PROPULSION }

    val kind: Kind = Kind.valueOf(info.kind ?: throw IllegalArgumentException("Tactical mode $name has no kind"))

    /** The id of the hull it belongs to. */
    val shipId: Int = int("fitsToShipType") ?: 0

}


/**
 * A space environment: wormhole effects, abyssal weather, and similar.
 */
class EnvironmentType internal constructor(info: ItemTypeInfo) : EveItemType(info)


/**
 * A skill.
 */
class SkillType internal constructor(info: ItemTypeInfo) : EveItemType(info) {

    /** The skill's training time multiplier. */
    val rank: Int get() = int("skillTimeConstant") ?: 1

}


/**
 * Any other item: commodities, filaments, deployables...
 */
class MiscItemType internal constructor(info: ItemTypeInfo) : EveItemType(info) {

    /** For filaments, the number of ships that jump with the user. */
    val maximumShipsJumped: Int? get() = int("maxShipsJumped")

}


/**
 * Returns the type [type] is a variation of, or `null` if it has none.
 */
fun getVariationParentOrNull(eveData: EveData, type: EveItemType): EveItemType? =
    type.variationParentTypeId?.let(eveData::itemTypeOrNull)
