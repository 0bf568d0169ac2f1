/*
 * Maps an item type to its name, exactly as ItemSelectorNameGetter does.
 */
package ixlavik.ui.fiteditor

import eve.data.EveItemType

private object ItemSelectorNameGetterAlt : (EveItemType) -> String {
    override fun invoke(itemType: EveItemType): String = itemType.name
}
