// Stand-in for the game-data library (eve.data): the enums and small value types it defines.
package eve.data


/**
 * The kinds of module slots.
 */
enum class ModuleSlotType(val slotName: String) {

    HIGH("High"),
    MEDIUM("Medium"),
    LOW("Low"),
    RIG("Rig");

    /**
     * The largest number of slots of this kind any ship can have.
     */
    val maxSlotCount: Int
        get() = when (this) {
            HIGH, MEDIUM, LOW -> 8
            RIG -> 3
        }

}


/**
 * A module slot in a ship's rack.
 */
data class ModuleSlot(val slotType: ModuleSlotType, val index: Int)


/**
 * The damage types; stored fits keep the ordinal, so the order must not change.
 */
enum class DamageType(val displayName: String, val displayNameLowercase: String) {

    EM("EM", "EM"),
    THERMAL("Thermal", "thermal"),
    KINETIC("Kinetic", "kinetic"),
    EXPLOSIVE("Explosive", "explosive");

}


/**
 * The sensor types of ships; ECM jams by sensor type.
 */
enum class SensorType(val displayName: String) {

    RADAR("Radar"),
    LADAR("Ladar"),
    GRAVIMETRIC("Gravimetric"),
    MAGNETOMETRIC("Magnetometric");

}


/**
 * The sizes of modules, charges and rigs, as the `chargeSize` and `rigSize` attributes give them
 * (1 to 4).
 */
enum class ItemSize(val attributeValue: Int) {

    SMALL(1),
    MEDIUM(2),
    LARGE(3),
    CAPITAL(4);

    companion object {

        fun fromAttributeValue(value: Int): ItemSize? = entries.find { it.attributeValue == value }

    }

}


/**
 * An amount of damage (or damage per second) of each [DamageType].
 */
class DamagePattern(private val amounts: DoubleArray) {

    constructor(em: Double, thermal: Double, kinetic: Double, explosive: Double):
            this(doubleArrayOf(em, thermal, kinetic, explosive))

    operator fun get(damageType: DamageType): Double = amounts[damageType.ordinal]

    /**
     * The sum over all damage types.
     */
    val totalDamage: Double
        get() = amounts.sum()

    /**
     * Whether there is no damage at all.
     */
    val isNone: Boolean
        get() = amounts.all { it == 0.0 }

    inline fun forEach(action: (DamageType, Double) -> Unit) {
        for (damageType in DamageType.entries)
            action(damageType, get(damageType))
    }

    /**
     * Returns the pattern scaled so that its total is 1, or `null` if it has no damage.
     */
    fun normalized(): DamagePattern? {
        val total = totalDamage
        if (total == 0.0)
            return null
        return DamagePattern(DoubleArray(amounts.size) { amounts[it] / total })
    }

    operator fun times(factor: Double) = DamagePattern(DoubleArray(amounts.size) { amounts[it] * factor })

    operator fun plus(other: DamagePattern) = DamagePattern(DoubleArray(amounts.size) { amounts[it] + other.amounts[it] })

    override fun equals(other: Any?) = (other is DamagePattern) && amounts.contentEquals(other.amounts)

    override fun hashCode() = amounts.contentHashCode()

    override fun toString() = DamageType.entries.joinToString(prefix = "DamagePattern(", postfix = ")") {
        "${it.displayName}=${get(it)}"
    }

    companion object {

        val None = DamagePattern(0.0, 0.0, 0.0, 0.0)

        val Uniform = DamagePattern(0.25, 0.25, 0.25, 0.25)

    }

}


/**
 * Returns [DamagePattern.Uniform] for a missing or empty pattern, and the pattern itself otherwise.
 */
fun DamagePattern?.uniformIfNullOrNone(): DamagePattern =
    if ((this == null) || isNone) DamagePattern.Uniform else this


/**
 * How much a mining drone (group) mines and wastes per hour, in m³.
 */
class MiningInfo(val minedPerHour: Double, val residuePerHour: Double?)


/**
 * The defense layers; what a repair drone repairs.
 */
enum class RepairedLayer { SHIELD, ARMOR, STRUCTURE }
