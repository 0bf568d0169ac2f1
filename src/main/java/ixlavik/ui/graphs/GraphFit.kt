package ixlavik.ui.graphs

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.ui.shortName

@Stable
class GraphFit(
    override val color: Color,
    val fitHandle: FitHandle,
    val fit: Fit,
) : DamageTarget, EcmTarget, GraphSource, Locker {
    /**
     * The ship's short type name is appended to the fit name, so two fits with the same name can
     * still be told apart.
     */
    override val name: String get() = fitHandle.name + " (${fit.ship.type.shortName()})"

    /**
     * Each property reads the fit's current value on every access, so it reflects later changes to
     * the fit.
     */
    override val scanResolution get() = fit.targeting.scanResolution.value
    override val sensorType get() = fit.targeting.sensors.type
    override val sensorStrength get() = fit.targeting.sensors.strength.value
    override val ecmResistance get() = fit.electronicWarfare.ecmResistance.value
    override val signatureRadius get() = fit.ship.signatureRadius.value
    override val maxVelocity get() = fit.propulsion.maxVelocity
    override val radius get() = fit.ship.radius.value
}
