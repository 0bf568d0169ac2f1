/*
 * Anger Games 7 fitting rules keep every base legality check, pass blockHighSlotsOnGang = false to
 * the base rules, and add one limit for the Zarmazd's high slots.
 */
package ixlavik.tournaments.impl.ag

import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.typeid.isMutadaptiveRemoteArmorRepairer
import eve.data.types.ModuleType
import eve.data.types.ShipType

data object Ag7FittingRules : AngerGamesFittingRules(
	displayName = "Anger Games 7",
	blockHighSlotsOnGang = false
) {

	override fun isModuleLegal(eveData: EveData, moduleType: ModuleType, shipType: ShipType, isFlagship: Boolean): Boolean {
		// A module the base rules reject is illegal on every ship.
		if (!super.isModuleLegal(eveData, moduleType, shipType, isFlagship)) {
			return false
		}

		// The Zarmazd may only fit mutadaptive remote armor repairers in its high slots
		if (shipType.name == "Zarmazd") {
			// The ship is matched by its name string, and modules in its other slot types are not
			// limited here.
			if (moduleType.slotType == ModuleSlotType.HIGH && !eveData.isMutadaptiveRemoteArmorRepairer(moduleType)) {
				return false
			}
		}

		return true
	}

}
