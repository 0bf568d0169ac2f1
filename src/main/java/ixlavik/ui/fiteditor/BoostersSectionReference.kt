/*
 * Exposes SlotSelectionModel's BoostersSection as a reflective one-argument property reference,
 * read from a supplied receiver.
 */
package ixlavik.ui.fiteditor

import kotlin.jvm.internal.PropertyReference1Impl

private object BoostersSectionReference : PropertyReference1Impl(SlotSelectionModel::class.java, "BoostersSection", "getBoostersSection()Ltheorycrafter/ui/fiteditor/SlotSelectionModel\$Section;", 0) {
    override fun get(receiver: Any?): Any? {
        // Throws ClassCastException when the receiver isn't a SlotSelectionModel.
        return (receiver as SlotSelectionModel).BoostersSection
    }
}
