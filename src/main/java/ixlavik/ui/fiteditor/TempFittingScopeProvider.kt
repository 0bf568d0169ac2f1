package ixlavik.ui.fiteditor

import ixlavik.fits.TempFittingScope
import ixlavik.fitting.Fit

/**
 * Keeps a scratch fit of the edited fit's ship, for computing what-if values (e.g. a module's
 * values before it is fitted), on the same skills as the edited fit.
 */
class TempFittingScopeProvider(
    private val fit: Fit,
    private val backingTempFittingScope: TempFittingScope,
) {
    /**
     * The scratch fit's scope, on the edited fit's skill set as of the last [update].
     */
    val tempFittingScope: TempFittingScope
        get() = backingTempFittingScope

    /**
     * Moves the scratch fit to the edited fit's current skill set, if it changed.
     */
    fun update() {
        val tempFit = backingTempFittingScope.fit
        // Changing the skill set goes through modify, so it happens only when the two sets differ;
        // when the set is unchanged, the scratch fit is left untouched.
        if (tempFit.skillSet != fit.skillSet) {
            backingTempFittingScope.modify { tempFit.setSkillSet(fit.skillSet) }
        }
    }
}
