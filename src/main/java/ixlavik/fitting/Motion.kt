package ixlavik.fitting

import ixlavik.fitting.items.Module

/**
 * The fit's max velocity: the ship's, raised by each active propulsion module by its speed bonus
 * (in %) scaled by its thrust over the ship's mass.
 */
internal fun Fit.maxVelocity(): Double {
    val data = engine.data
    // If the data lacks either attribute, no module can be applied, so the ship's base velocity
    // stands.
    val speedFactor = data.attribute("speedFactor") ?: return ship.maxVelocity.doubleValue
    val thrust = data.attribute("speedBoostFactor") ?: return ship.maxVelocity.doubleValue
    val mass = ship.mass.doubleValue
    // Bonuses compound, since each module multiplies the running velocity. For example, a 500%
    // speed factor with thrust equal to the ship's mass gives ×6. A ship of zero mass gets no
    // bonus, which avoids dividing by zero.
    return modules.all
        .filter { it.enabled && it.state >= Module.State.ACTIVE && it.type.attributeValues.has(thrust) }
        .fold(ship.maxVelocity.doubleValue) { velocity, module ->
            if (mass <= 0) velocity
            else velocity * (1 + module.doubleProperty(speedFactor).doubleValue / 100 * module.doubleProperty(thrust).doubleValue / mass)
        }
}
