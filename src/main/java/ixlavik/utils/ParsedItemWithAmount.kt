/*
 * Immutable holder for an item name, an amount and a flag.
 */
package ixlavik.utils

class ParsedItemWithAmount(val itemName: String, val amount: Int, val hasAmountOnly: Boolean)
