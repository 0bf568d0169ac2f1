/*
 * Specializes the generic item selection field for ship types: names resolve through the shared
 * ship-type lookup, suggestions come from the app-wide auto-suggest service, and legality is
 * judged by the active tournament rules.
 */
package ixlavik.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import eve.data.types.ShipType

import ixlavik.IxlavikContext
import ixlavik.tournaments.isShipLegal

/**
 * A null suggestion result becomes an empty list, and the active rules are read on each legality
 * check rather than captured once.
 */
@Composable
fun ShipTypeSelectionField(
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    initialShipType: ShipType? = null,
    onShipTypeSelected: (ShipType?) -> Unit,
    onSuggestedShipTypeSelected: () -> Unit,
    textFieldProvider: ItemSelectionTextFieldProvider,
) =
    ItemSelectionField(
        itemTypeByName = IxlavikContext.eveData.shipTypeByName,
        modifier = modifier,
        readOnly = readOnly,
        initialItem = initialShipType,
        autoSuggest = { IxlavikContext.autoSuggest.shipTypes(it).orEmpty() },
        onItemSelected = onShipTypeSelected,
        onSuggestedItemSelected = onSuggestedShipTypeSelected,
        isLegalItem = { IxlavikContext.tournaments.activeRules.isShipLegal(it) },
        textFieldProvider = textFieldProvider,
    )
