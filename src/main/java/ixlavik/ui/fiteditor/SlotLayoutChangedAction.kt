/*
 * Suspending action that tells the slot selection model that the slot layout has changed.
 */
package ixlavik.ui.fiteditor

private class SlotLayoutChangedAction(
    private val selectionModel: SlotSelectionModel
) : suspend () -> Unit {
    override suspend fun invoke() {
        selectionModel.onSlotLayoutChanged()
    }
}
