/*
 * Declares the fit editor's operations on an underlying UndoRedoQueue: performing and appending an
 * action, merging with the previous action, grouping several into one composite, or only
 * appending.
 */
package ixlavik.ui.fiteditor

import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue

interface FitEditorUndoRedoQueue {
    val queue: UndoRedoQueue<*>

    fun performAndAppend(
        action: UndoRedoAction<FitEditorUndoRedoContext>,
        restoreSelection: Boolean = true
    )

    /**
     * The lambda receives the existing action and returns a replacement action paired with a
     * Boolean.
     */
    fun performAndMergeOrAppend(
        merge: (oldAction: UndoRedoAction<FitEditorUndoRedoContext>) -> Pair<UndoRedoAction<FitEditorUndoRedoContext>, Boolean>
    )

    fun performAndAppendComposite(
        restoreSelection: Boolean = true,
        block: suspend UndoRedoQueue.CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit
    )

    fun append(
        action: UndoRedoAction<FitEditorUndoRedoContext>,
        restoreSelection: Boolean = true
    )
}
