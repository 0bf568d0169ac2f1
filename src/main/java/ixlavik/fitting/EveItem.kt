package ixlavik.fitting

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.EveItemType

/**
 * An item of the game, with its type and the properties computed for it. Properties are created
 * on first use and kept for the item's life.
 */
abstract class EveItem<T : EveItemType> internal constructor(
    internal val engine: FittingEngine,
    type: T,
) {
    /**
     * Members marked with this produce a compiler warning at call sites unless the caller opts in.
     */
    @RequiresOptIn(level = RequiresOptIn.Level.WARNING)
    annotation class Experimental

    /**
     * Snapshot state, so derived values that read type recompute when the type is replaced.
     */
    internal val typeState = mutableStateOf(type)

    open val type: T
        get() = typeState.value

    /** The fit whose modifiers apply to this item, if any. */
    internal abstract val hostFit: Fit?

    private val properties = HashMap<Any, AttributeProperty<*>>()

    /**
     * The cast relies on each attribute being requested with one value type; whichever request
     * comes first decides convert and nullWhenAbsent.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <V> property(
        attribute: Attribute<*>?,
        nullWhenAbsent: Boolean = false,
        convert: (Double) -> V,
    ): AttributeProperty<V> = synchronized(properties) {
        // A null attribute gets a fresh key, so each such call makes and keeps a new property,
        // whose value computes to null.
        properties.getOrPut(attribute ?: Any()) { AttributeProperty(this, attribute, nullWhenAbsent, convert) }
    } as AttributeProperty<V>

    internal fun doubleProperty(attribute: Attribute<*>?): AttributeProperty<Double> =
        property(attribute) { it }

    internal fun nullableDoubleProperty(attribute: Attribute<*>?): AttributeProperty<Double?> =
        property(attribute, nullWhenAbsent = true) { it }

    /** The property of the attribute; its value type follows the attribute's. */
    internal fun anyProperty(attribute: Attribute<*>): AttributeProperty<*> =
        synchronized(properties) { properties[attribute] } ?: doubleProperty(attribute)

    /** Base value: the mutated value, else the type's value, or null when the type has none. */
    internal open fun baseValue(attribute: Attribute<*>): Double? =
        engine.mutatedValue(type, attribute) ?: type.attributeValueAsDouble(attribute)

    /**
     * Null when there is neither a base value nor any modifier; with modifiers but no base, the
     * attribute's default value is the base.
     */
    internal fun computeValue(attribute: Attribute<*>?): Double? {
        if (attribute == null) return null
        val base = baseValue(attribute)
        val modifiers = hostFit?.modifiersOn(this, attribute).orEmpty()
        if (base == null && modifiers.isEmpty()) return null
        val operations = if (attribute.isStackingPenalized) stackingPenalized(modifiers) else modifiers.map { it.operation to it.magnitude() }
        return applyOperations(base ?: attribute.defaultValue, operations)
    }

    /**
     * Covers the item's own fit and every fit it projects onto, so remote effects of this item are
     * listed too; recomputes when the routing of any of them changes.
     */
    private val appliedEffectsState: State<List<AppliedEffect>> = derivedStateOf {
        val fits = hostFit?.let { listOf(it) + it.projectedOnto() }.orEmpty()
        fits.flatMap { fit ->
            fit.modifiersFrom(this).map {
                AppliedEffect(it.targetProperty ?: it.target.anyProperty(it.attribute!!), it.operation, it.magnitude(), it.contextEffect)
            }
        }
    }

    /** The effects this item applies to properties of items (its own, its fit's or other fits'). */
    val appliedEffects: Collection<AppliedEffect>
        get() = appliedEffectsState.value

    override fun toString() = type.name
}

/** An item that belongs to a fit. */
interface FitItem {
    val fit: Fit
}

/** A fit item that can be disabled, which removes its effects without removing it. */
interface FitItemWithEnabledState : FitItem {
    val enabledState: State<Boolean>
    val enabled: Boolean
        get() = enabledState.value
}

/** Holder of the enabled state for the items that have one. */
internal class EnabledState {
    val state = mutableStateOf(true)
    var value by state
}
