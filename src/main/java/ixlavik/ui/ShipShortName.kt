package ixlavik.ui

import eve.data.types.ShipType

/**
 * Long words of hull names and their short forms, e.g. "Caracal Navy Issue" is "Caracal NI".
 */
private val ShortNameReplacements = listOf(
    "Navy Issue" to "NI",
    "Fleet Issue" to "FI",
    "Federation Navy" to "Fed Navy",
    "Imperial Navy" to "Imp Navy",
    "Republic Fleet" to "Rep Fleet",
    "Caldari Navy" to "Cal Navy",
)

/**
 * The hull's name, shortened for compact labels.
 */
fun ShipType.shortName(): String =
    ShortNameReplacements.fold(name) { shortName, (long, short) -> shortName.replace(long, short) }
