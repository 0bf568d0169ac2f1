/*
 * Formats a spool-up cycle count as text using asSpoolupCycles.
 */
package ixlavik.ui.fiteditor

import eve.data.asSpoolupCycles

object SpoolupCyclesFormatter : (Double) -> String {
    override fun invoke(cycles: Double): String = cycles.asSpoolupCycles()
}
