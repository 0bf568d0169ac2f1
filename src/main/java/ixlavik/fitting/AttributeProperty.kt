package ixlavik.fitting

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.AttributeModifier.Operation
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Ship
import ixlavik.fitting.items.Skill
import ixlavik.fitting.items.Subsystem
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

/**
 * One attribute of one item. Its value is the item type's base value with every modifier that
 * currently affects the item applied, or the pinned value. The value is derived snapshot state, so
 * reading it in composition or derivedStateOf recomputes when anything it depends on changes.
 * An instance lives as long as its item, so it can be used as a map key.
 */
class AttributeProperty<T> internal constructor(
    internal val item: EveItem<*>,
    internal val attribute: Attribute<*>?,
    private val nullWhenAbsent: Boolean,
    private val convert: (Double) -> T,
) {
    /** A pinned value overrides the computed one; it may read other properties. */
    internal var pin: (() -> Double)? by mutableStateOf(null)

    /**
     * A set pin always wins over the modifiers, and reading the properties it depends on is
     * tracked like any other read.
     */
    private val computed = derivedStateOf { pin?.invoke() ?: item.computeValue(attribute) }

    /** The value as a Double; the attribute's default value when the item has none. */
    val doubleValue: Double
        get() = computed.value ?: attribute?.defaultValue ?: 0.0

    @Suppress("UNCHECKED_CAST")
    val value: T
        get() {
            val v = computed.value
            // The null cast holds only when T is nullable, which nullWhenAbsent implies. Otherwise
            // an absent value falls back to the default, then 0.
            return if (v == null && nullWhenAbsent) null as T else convert(v ?: attribute?.defaultValue ?: 0.0)
        }

    override fun toString() = "${attribute?.name}=$value of $item"
}

/**
 * An effect an item applies to a property (of itself, its fit or another fit). The magnitude is
 * the operand of the operation, or null when it has none that can be shown.
 */
class AppliedEffect(
    val targetProperty: AttributeProperty<*>,
    val operation: Operation,
    val magnitude: Double?,
    val contextEffect: RemoteEffect?,
)

/**
 * A modifier of one attribute of one target item, from one source item. The magnitude is read
 * lazily, so it follows the source's own attribute values.
 */
internal class RoutedModifier(
    val source: EveItem<*>,
    val target: EveItem<*>,
    val attribute: Attribute<*>?,
    val operation: Operation,
    val contextEffect: RemoteEffect?,
    /** The target's property, when it is not the property of [attribute] (a warfare buff's value). */
    val targetProperty: AttributeProperty<*>? = null,
    val magnitude: () -> Double,
)

/** The order in which the operations are applied to a base value. */
private val operationOrder = listOf(
    Operation.PRE_MULTIPLY,
    Operation.ADD,
    Operation.SUBTRACT,
    Operation.POST_MULTIPLY,
    Operation.POST_DIVIDE,
    Operation.ADD_PERCENT,
    Operation.MULTIPLY_PERCENT,
    Operation.SET,
    Operation.SET_MAX_ABS,
    Operation.COERCE_AT_LEAST,
    Operation.COERCE_AT_MOST,
)

/**
 * Applies modifiers to a base value, with each operation meaning what the effect column shows:
 * multipliers and percentages compound, ADD/SUBTRACT sum, POST_DIVIDE divides, SET takes the last
 * value, SET_MAX_ABS the value of the largest magnitude, the coercions clamp; NONE and UNHANDLED
 * do nothing.
 */
internal fun applyOperations(base: Double, modifiers: List<Pair<Operation, Double>>): Double {
    /**
     * With no modifiers the base is returned as is, with no grouping.
     */
    if (modifiers.isEmpty()) return base
    /**
     * groupBy keeps list order within each operation, which SET (last wins) relies on.
     */
    val byOperation = modifiers.groupBy({ it.first }, { it.second })
    var value = base
    /**
     * The order comes from operationOrder, not from the modifiers. NONE and UNHANDLED are not in
     * it, so they are never applied.
     */
    for (operation in operationOrder) {
        val magnitudes = byOperation[operation] ?: continue
        value = when (operation) {
            Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY -> magnitudes.fold(value) { acc, m -> acc * m }
            Operation.ADD -> value + magnitudes.sum()
            Operation.SUBTRACT -> value - magnitudes.sum()
            // A zero divisor is skipped rather than producing infinity.
            Operation.POST_DIVIDE -> magnitudes.fold(value) { acc, m -> if (m == 0.0) acc else acc / m }
            // Base 100 with +10% and +20% gives 100 × 1.1 × 1.2 = 132.
            Operation.ADD_PERCENT -> magnitudes.fold(value) { acc, m -> acc * (1 + m / 100) }
            Operation.MULTIPLY_PERCENT -> magnitudes.fold(value) { acc, m -> acc * m / 100 }
            // SET discards everything applied before it. SET_MAX_ABS and the coercions still act
            // on the result.
            Operation.SET -> magnitudes.last()
            Operation.SET_MAX_ABS -> magnitudes.maxBy { abs(it) }
            // With several bounds, the highest floor and the lowest ceiling win.
            Operation.COERCE_AT_LEAST -> maxOf(value, magnitudes.max())
            Operation.COERCE_AT_MOST -> minOf(value, magnitudes.min())
            Operation.NONE, Operation.UNHANDLED -> value
        }
    }
    return value
}

/** The operations whose modifiers of a stacking-penalized attribute are penalized. */
private val stackingPenalizedOperations = setOf(
    Operation.PRE_MULTIPLY,
    Operation.POST_MULTIPLY,
    Operation.POST_DIVIDE,
    Operation.ADD_PERCENT,
)

/** Whether the modifiers of this source are exempt from stacking penalties. */
private val EveItem<*>.isExemptFromStackingPenalty: Boolean
    get() = (this is Ship) || (this is Skill) || (this is Implant) || (this is Subsystem) || (this is Charge)

/** The factor by which a multiplicative modifier multiplies the value. */
private fun multiplicativeFactor(operation: Operation, magnitude: Double) = when (operation) {
    // A zero divisor counts as factor 1, matching applyOperations, so it takes no penalty rank.
    Operation.POST_DIVIDE -> if (magnitude == 0.0) 1.0 else 1 / magnitude
    Operation.ADD_PERCENT -> 1 + magnitude / 100
    else -> magnitude
}

/**
 * The operations and magnitudes of modifiers of a stacking-penalized attribute. The multiplicative
 * modifiers of sources that aren't exempt are ranked from the strongest, those that raise the
 * value apart from those that lower it, and the n-th (from 0) has its effect scaled by
 * exp(-(n / 2.67)²).
 */
internal fun stackingPenalized(modifiers: List<RoutedModifier>): List<Pair<Operation, Double>> {
    // Each magnitude is read once here. Entries not penalized keep their original operand.
    val operations = modifiers.map { it.operation to it.magnitude() }.toMutableList()
    val factors = operations.indices
        .filter { modifiers[it].operation in stackingPenalizedOperations && !modifiers[it].source.isExemptFromStackingPenalty }
        .map { it to multiplicativeFactor(operations[it].first, operations[it].second) }
        .filter { it.second != 1.0 }
    // Bonuses (factor > 1) and maluses are ranked separately, each starting from n = 0.
    for (ranked in factors.partition { it.second > 1 }.toList()) {
        // Three +10% modifiers give factors 1.1, 1 + 0.1 × 0.869 ≈ 1.087, and 1 + 0.1 × 0.571 ≈
        // 1.057.
        ranked.sortedByDescending { abs(it.second - 1) }.forEachIndexed { n, (index, factor) ->
            val penalized = 1 + (factor - 1) * exp(-(n / 2.67).pow(2))
            val operation = operations[index].first
            // The penalized factor is turned back into an operand of the original operation, so
            // applyOperations reads it as before.
            operations[index] = operation to when (operation) {
                Operation.POST_DIVIDE -> 1 / penalized
                Operation.ADD_PERCENT -> (penalized - 1) * 100
                else -> penalized
            }
        }
    }
    return operations
}
