package ixlavik.ui.fiteditor

import eve.data.DamageType
import eve.data.types.ChargeType
import eve.data.types.DroneType

import ixlavik.fits.FitHandle

/**
 * Holds the on click actions for incoming damage slots.
 */
class IncomingDamageSlotActions(
    private val setFromFit: (Int, FitHandle) -> Unit,
    private val setFromDrone: (Int, DroneType) -> Unit,
    private val setFromAmmo: (Int, ChargeType) -> Unit,
    private val setFromExactDamage: (DamageType, Int) -> Unit,
    val addAmount: (Int) -> Unit,
    val clear: () -> Unit,
    val toggleEnabled: () -> Unit,
) {
    /**
     * Set the [DamageEffect.Fit] from the supplied [fitHandle] to the associated [amount].
     */
    fun setDamageFit(amount: Int, fitHandle: FitHandle) = setFromFit(amount, fitHandle)

    /**
     * Set the [DamageEffect.Ammo] to the supplied [chargeType] to the associated [amount].
     */
    fun setDamageAmmo(amount: Int, chargeType: ChargeType) = setFromAmmo(amount, chargeType)

    /**
     * Set the [DamageEffect.Drone] from the supplied [droneType] to the associated [amount].
     */
    fun setDamageDrone(amount: Int, droneType: DroneType) = setFromDrone(amount, droneType)

    /**
     * Set the exact [damage] of the supplied [damageType].
     */
    fun setExactDamage(damageType: DamageType, damage: Int) = setFromExactDamage(damageType, damage)
}
