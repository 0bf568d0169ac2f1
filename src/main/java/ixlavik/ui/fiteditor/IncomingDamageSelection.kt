/*
 * Represents which kind of incoming damage a slot holds, as a predicate over DamageEffect. Each
 * variant matches only effects of its own DamageEffect subtype whose key equals the one it stores:
 * Fit by fit handle, Ammo by charge type, Drone by the drone group's type and ExactDamage by
 * damage type.
 */
package ixlavik.ui.fiteditor

import eve.data.DamageType
import eve.data.types.ChargeType
import eve.data.types.DroneType

import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.DamageEffect

sealed interface IncomingDamageSelection {

    class Fit(val source: FitHandle) : IncomingDamageSelection {
        override fun matches(effect: DamageEffect): Boolean {
            // The effect's source is turned into a handle through IxlavikContext.fits on every
            // call, and handles are compared rather than the source objects.
            return effect is DamageEffect.Fit
                    && IxlavikContext.fits.handleOf(effect.source) == source
        }
    }

    class Ammo(val chargeType: ChargeType) : IncomingDamageSelection {
        override fun matches(effect: DamageEffect): Boolean {
            return effect is DamageEffect.Ammo
                    && effect.chargeType == chargeType
        }
    }

    class Drone(val droneType: DroneType) : IncomingDamageSelection {
        override fun matches(effect: DamageEffect): Boolean {
            return effect is DamageEffect.Drone
                    && effect.droneGroup.type == droneType
        }
    }

    class ExactDamage(val damageType: DamageType) : IncomingDamageSelection {
        override fun matches(effect: DamageEffect): Boolean {
            return effect is DamageEffect.ExactType
                    && effect.damageType == damageType
        }
    }

    fun matches(effect: DamageEffect): Boolean
}
