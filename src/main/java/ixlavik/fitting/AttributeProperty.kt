package ixlavik.fitting

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.AttributeModifier.Operation
import kotlin.math.abs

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

    private val computed = derivedStateOf { pin?.invoke() ?: item.computeValue(attribute) }

    /** The value as a Double; the attribute's default value when the item has none. */
    val doubleValue: Double
        get() = computed.value ?: attribute?.defaultValue ?: 0.0

    @Suppress("UNCHECKED_CAST")
    val value: T
        get() {
            val v = computed.value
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
    if (modifiers.isEmpty()) return base
    val byOperation = modifiers.groupBy({ it.first }, { it.second })
    var value = base
    for (operation in operationOrder) {
        val magnitudes = byOperation[operation] ?: continue
        value = when (operation) {
            Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY -> magnitudes.fold(value) { acc, m -> acc * m }
            Operation.ADD -> value + magnitudes.sum()
            Operation.SUBTRACT -> value - magnitudes.sum()
            Operation.POST_DIVIDE -> magnitudes.fold(value) { acc, m -> if (m == 0.0) acc else acc / m }
            Operation.ADD_PERCENT -> magnitudes.fold(value) { acc, m -> acc * (1 + m / 100) }
            Operation.MULTIPLY_PERCENT -> magnitudes.fold(value) { acc, m -> acc * m / 100 }
            Operation.SET -> magnitudes.last()
            Operation.SET_MAX_ABS -> magnitudes.maxBy { abs(it) }
            Operation.COERCE_AT_LEAST -> maxOf(value, magnitudes.max())
            Operation.COERCE_AT_MOST -> minOf(value, magnitudes.min())
            Operation.NONE, Operation.UNHANDLED -> value
        }
    }
    return value
}
