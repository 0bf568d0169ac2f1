/*
 * Holds optional CPU and power tick values for the mutation dialog; both default to null.
 */
package ixlavik.ui.fiteditor

data class MutationDialogConfig(
    val cpuTickValue: Double? = null,
    val powerTickValue: Double? = null,
)
