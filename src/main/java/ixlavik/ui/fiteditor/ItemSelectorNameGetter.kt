/*
 * Function object mapping an item type to its name property, unchanged.
 */
package ixlavik.ui.fiteditor

import eve.data.EveItemType

private object ItemSelectorNameGetter : (EveItemType) -> String {
    override fun invoke(itemType: EveItemType): String = itemType.name
}
