package ixlavik.optimizer

import ixlavik.fitting.Fit

/**
 * What the optimizer maximizes: [eval] scores a fit, and a higher score is a better fit. Its
 * [toString] is the name shown to the user.
 */
interface ScoreFunction {
    /**
     * Called on every step of the search with the fit as it stands at that moment.
     */
    fun eval(fit: Fit): Double
}
