package ixlavik

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveItemType

/**
 * The market prices of items, by item id, and the user's overrides of them, which take precedence.
 * The overrides are Compose state, so readers of prices are updated when one is edited.
 */
@Stable
class EveItemPrices(
    private val prices: Map<Int, Double>,
    overrides: Map<Int, Double>,
    private val onOverridesChanged: (Map<Int, Double>) -> Unit,
) {
    /**
     * Always replaced by a new map and never mutated, so every change is a state write that
     * readers see.
     */
    var overrides: Map<Int, Double> by mutableStateOf(overrides)
        private set

    /**
     * An override wins over the market price. The result is null when the item has neither.
     */
    operator fun get(itemType: EveItemType): Double? =
        overrides[itemType.itemId] ?: prices[itemType.itemId]

    fun isOverriden(itemType: EveItemType): Boolean = itemType.itemId in overrides

    /**
     * Sets the override price of the given item, or removes it if [price] is null.
     */
    fun setOverride(itemType: EveItemType, price: Double?) {
        // Removing an override that is absent leaves the map equal, but the callback is still
        // called.
        overrides = if (price == null) overrides - itemType.itemId else overrides + (itemType.itemId to price)
        onOverridesChanged(overrides)
    }

    /**
     * The price info of one item; no item (an empty slot) costs nothing.
     */
    fun priceInfoOf(itemType: EveItemType?): ItemsPriceInfo {
        // An empty slot adds nothing and raises neither flag.
        if (itemType == null) return ItemsPriceInfo(0.0, priceIsUnknown = false, priceIsOverride = false)
        val price = this[itemType]
        return ItemsPriceInfo(
            price = price ?: 0.0,
            priceIsUnknown = price == null,
            priceIsOverride = isOverriden(itemType),
        )
    }

    /**
     * An empty list gives a 0.0 total with both flags false.
     */
    fun priceInfoOf(itemTypes: Iterable<EveItemType?>): ItemsPriceInfo =
        itemTypes.fold(ItemsPriceInfo(0.0, priceIsUnknown = false, priceIsOverride = false)) { sum, itemType ->
            sum + priceInfoOf(itemType)
        }
}

/**
 * The total price of some items; an unknown price counts as 0, so with [priceIsUnknown] the total
 * is a lower bound, and [priceIsOverride] tells that some price is the user's override.
 */
@Immutable
data class ItemsPriceInfo(
    val price: Double,
    val priceIsUnknown: Boolean,
    val priceIsOverride: Boolean,
) {
    /**
     * The flags are OR-ed. For example, 100 (known) plus an unknown item (counted as 0) gives 100
     * with priceIsUnknown set.
     */
    operator fun plus(other: ItemsPriceInfo?): ItemsPriceInfo {
        if (other == null) return this
        return ItemsPriceInfo(
            price = price + other.price,
            priceIsUnknown = priceIsUnknown || other.priceIsUnknown,
            priceIsOverride = priceIsOverride || other.priceIsOverride,
        )
    }

    /**
     * The marks put after a displayed price: [PriceUnknownSymbol] and/or [PriceOverrideSymbol].
     */
    val uncertaintySuffix: String
        get() = (if (priceIsUnknown) PriceUnknownSymbol else "") + (if (priceIsOverride) PriceOverrideSymbol else "")
}
