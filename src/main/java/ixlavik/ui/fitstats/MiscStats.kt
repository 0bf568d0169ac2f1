/*
 * Builds a two-column panel of miscellaneous stats for a fit: signature radius, capacitor, drone
 * control range and fit price. MiscStats reads most values straight from the Fit. fitPriceInfo
 * gathers a price breakdown by category, and every category except the ship is computed inside a
 * remembered derived state keyed on the fit and the price source. When no price source exists yet,
 * fitPriceInfo returns null, so the price stat shows a placeholder with no details or footnote.
 * displayText turns the capacitor stability result into the headline capacitor text.
 */
package ixlavik.ui.fitstats

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDistance
import eve.data.asIsk
import eve.data.asSignatureRadius
import eve.data.fractionAsPercentage
import eve.data.millisAsTime
import eve.data.resonanceAsResistancePercentageWithPrecisionAtMost
import ixlavik.EveItemPrices
import ixlavik.ItemsPriceInfo
import ixlavik.IxlavikContext
import ixlavik.chargesPrice
import ixlavik.fitting.CapacitorStability
import ixlavik.fitting.Fit
import ixlavik.priceInfo
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.ValueWithDescription

@Composable
fun MiscStats(fit: Fit) {
    val signatureRadius = fit.ship.signatureRadius.value.toDouble()
    val capacitorStability = fit.capacitor.stability
    val capacitorCapacity = fit.capacitor.capacity.value.toDouble()
    // The peak recharge rate gets its own tooltip line. It is also added to the stability's
    // capGain to form the "peak gain" line.
    val capacitorPeakRechargeRate = fit.capacitor.peakRechargeRate
    val droneControlRange = fit.drones.controlRange.value.toDouble()
    // The value is passed to a resonance-to-resistance formatter, so it is treated as a resonance,
    // where 1.0 means no resistance.
    val energyNeutralizationResonance =
        fit.electronicWarfare.energyNeutralizationResistance.value.toDouble()
    val energyNeutralizationTooltip =
        when {
            // At a resonance of exactly 1.0 the tooltip is null, and listOfNotNull below drops it
            // from the capacitor details.
            energyNeutralizationResonance != 1.0 ->
                ValueWithDescription(
                    resonanceAsResistancePercentageWithPrecisionAtMost(
                        energyNeutralizationResonance,
                        0
                    ), "resistance to energy neutralization"
                )

            else -> null
        }
    // Stays null until item prices are available. Until then the price stat reads "Fetching…" with
    // an empty details list and no explanation.
    val priceInfo = fitPriceInfo(fit)

    // Two columns of stats; their order here sets the reading order.
    StatsTable(
        2,
            Stat(
                "Signature Radius",
                value = signatureRadius.asSignatureRadius(withUnit = true)
            ),

            Stat(
                "Capacitor",
                value = displayText(capacitorStability),
                details = listOfNotNull(
                    ValueWithDescription(capacitorCapacity.asCapacitorEnergy(), "capacity"),
                    ValueWithDescription(
                        (capacitorStability.capGain + capacitorPeakRechargeRate).asCapacitorEnergyPerSecond(),
                        "peak gain"
                    ),
                    ValueWithDescription(
                        capacitorStability.capDrain.asCapacitorEnergyPerSecond(),
                        "average drain"
                    ),
                    ValueWithDescription(
                        capacitorPeakRechargeRate.asCapacitorEnergyPerSecond(), "peak recharge rate"
                    ),
                    energyNeutralizationTooltip
                )
            ),

            Stat(
                "Drone Control",
                value = droneControlRange.asDistance(withUnit = true)
            ),

            Stat(
                "Fit Price",
                value = priceInfo?.total?.toDisplayString(withUnit = true) ?: "Fetching…",
                details = priceInfo?.let { info ->
                    listOfNotNull(
                        ValueWithDescription(
                            info.ship.price.asIsk(false),
                            "ship${info.ship.uncertaintySuffix}"
                        ),
                        info.subsystems?.let {
                            // The subsystem price info is null when the fit has no subsystemByKind
                            // map, and listOfNotNull then leaves this line out.
                            ValueWithDescription(
                                it.price.asIsk(false),
                                "subsystems${it.uncertaintySuffix}"
                            )
                        },
                        ValueWithDescription(
                            info.modules.price.asIsk(false),
                            "modules and rigs${info.modules.uncertaintySuffix}"
                        ),
                        ValueWithDescription(
                            info.charges.price.asIsk(false),
                            "charges and scripts${info.charges.uncertaintySuffix}"
                        ),
                        ValueWithDescription(
                            info.drones.price.asIsk(false),
                            "drones${info.drones.uncertaintySuffix}"
                        ),
                        ValueWithDescription(
                            info.implants.price.asIsk(false),
                            "implants${info.implants.uncertaintySuffix}"
                        ),
                        ValueWithDescription(
                            info.boosters.price.asIsk(false),
                            "boosters${info.boosters.uncertaintySuffix}"
                        ),
                        ValueWithDescription(
                            info.cargo.price.asIsk(false),
                            "cargo${info.cargo.uncertaintySuffix}"
                        ),
                    )
                } ?: emptyList(),
                explanation = priceInfo?.total?.let { info ->
                    when {
                        // An explanation is built only when the total is flagged as unknown or
                        // overridden. It is a composable lambda rendering a footnote; otherwise it
                        // is null, so no footnote appears.
                        info.priceIsUnknown || info.priceIsOverride -> {
                            { ->
                                val tooltipText = buildString {
                                    // Both notes can appear, one per line. appendLine leaves a
                                    // trailing newline, which trim removes before the text is
                                    // shown.
                                    if (info.priceIsUnknown) appendLine("*some prices unknown")

                                    if (info.priceIsOverride) appendLine("†some prices overridden")
                                }.trim()

                                Text(
                                    text = tooltipText,
                                    style = IxlavikTheme.textStyles.footnote
                                )
                            }
                        }

                        else -> null
                    }
                }
            )
    )
}

/**
 * Picks the headline capacitor text from the stability result. A stable capacitor shows its
 * minimum relative capacity as a whole percentage. An unstable one shows timeUntilDepleted as a
 * time: the value is multiplied by 1000 before millisAsTime, so 90.5 becomes 90500 ms.
 */
private fun displayText(stability: CapacitorStability): String = when (stability) {
    is CapacitorStability.Stable ->
        "Stable at ${fractionAsPercentage(stability.minCapacityRelative, 0)}"

    is CapacitorStability.Unstable ->
        "Lasts ${(stability.timeUntilDepleted * 1000).millisAsTime()}"
}

/**
 * Returns the fit's price breakdown plus its total, or null while no price source is set in
 * IxlavikContext.
 */
@Composable
private fun fitPriceInfo(fit: Fit): FitPriceInfo? {
    // Returns early, so none of the remembered computations below run until a price source exists.
    val prices = IxlavikContext.eveItemPrices ?: return null

    // The ship price is not wrapped in a remembered derived state, so it is recomputed on every
    // recomposition.
    val shipPriceInfo = with(prices) { fit.ship.priceInfo() }
    val subsystemsPriceInfo by
        rememberDerivedPriceComputationState(fit, prices) {
            // Evaluates to null when the fit has no subsystemByKind map. This null carries through
            // to the FitPriceInfo and hides the subsystems line.
            fit.subsystemByKind?.values?.let { with(prices) { it.priceInfo() } }
        }
    val modulesPriceInfo by rememberDerivedPriceComputationState(fit, prices) { with(prices) {
        fit.modules.priceInfo()
    } }
    val chargesPriceInfo by rememberDerivedPriceComputationState(fit, prices) { with(prices) {
        fit.modules.chargesPrice()
    } }
    val dronesPriceInfo by rememberDerivedPriceComputationState(fit, prices) { with(prices) { fit.drones.priceInfo() } }
    val implantsPriceInfo by rememberDerivedPriceComputationState(fit, prices) { with(prices) { fit.implants.priceInfo() } }
    val boostersPriceInfo by rememberDerivedPriceComputationState(fit, prices) { with(prices) { fit.boosters.priceInfo() } }
    val cargoPriceInfo by rememberDerivedPriceComputationState(fit, prices) { with(prices) { fit.cargohold.priceInfo() } }

    // The total is re-summed from all eight category results on each recomposition, while the
    // seven remembered categories only recompute when their inputs change.
    val totalPriceInfo = shipPriceInfo + subsystemsPriceInfo + modulesPriceInfo + chargesPriceInfo + dronesPriceInfo + implantsPriceInfo + boostersPriceInfo + cargoPriceInfo

    return FitPriceInfo(
        totalPriceInfo,
        shipPriceInfo,
        subsystemsPriceInfo,
        modulesPriceInfo,
        chargesPriceInfo,
        dronesPriceInfo,
        implantsPriceInfo,
        boostersPriceInfo,
        cargoPriceInfo,
    )
}

/** Remembers a derived state computing a price from the given prices; recreated when the fit or the prices change. */
@Composable
private fun <T> rememberDerivedPriceComputationState(
    fit: Fit,
    prices: EveItemPrices,
    computation: (EveItemPrices) -> T,
) = remember(fit, prices) {
    // derivedStateOf tracks snapshot state read inside the computation. The price is therefore
    // refreshed when such state changes, even while the fit and prices keys stay the same.
    derivedStateOf {
        computation(prices)
    }
}
