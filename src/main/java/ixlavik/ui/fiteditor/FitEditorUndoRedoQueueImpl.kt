/*
 * Records fit-editor edits in an undo/redo history and performs them in the process. Each public
 * entry point hands its action to the delegate queue, blocking the calling thread until the
 * suspend work finishes. If selection restore is requested, a step that reselects the fit selected
 * at recording time goes in first. Steps recorded through a composite are wrapped so that a
 * FitEditorUndoRedoActionFailed shows an error instead of escaping.
 */
package ixlavik.ui.fiteditor

import kotlinx.coroutines.runBlocking
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue
import ixlavik.utils.UndoRedoQueue.CompositeUndoRedoScope
import ixlavik.utils.undoRedoTogether

/**
 * selectedIndex is read each time a selection-restoring step is built, and delegate holds the
 * actual history.
 */
class FitEditorUndoRedoQueueImpl(
    private val selectedIndex: () -> Int?,
    val delegate: UndoRedoQueue<FitEditorUndoRedoContext>
) : FitEditorUndoRedoQueue {

    override val queue: UndoRedoQueue<*>
        get() = delegate

    private fun currentlySelectedIndex(): Int? {
        return selectedIndex()
    }

    // Brings back the selection that was current when the action was recorded.
    private fun restoreSelectionAction(): UndoRedoAction<FitEditorUndoRedoContext> {
        // The index is captured now, so undo and redo both return to the same fit; a null index
        // makes the step do nothing in either direction.
        val selectedIndex = currentlySelectedIndex()
        return object : UndoRedoAction<FitEditorUndoRedoContext> {
            override suspend fun perform(ctx: FitEditorUndoRedoContext) {
                if (selectedIndex != null)
                    ctx.selectFitIndex(selectedIndex)
            }

            override suspend fun revert(ctx: FitEditorUndoRedoContext) {
                if (selectedIndex != null)
                    ctx.selectFitIndex(selectedIndex)
            }
        }
    }

    /**
     * A single action goes through the composite path so it gets the same selection step and error
     * handling as a multi-step edit.
     */
    override fun performAndAppend(action: UndoRedoAction<FitEditorUndoRedoContext>, restoreSelection: Boolean) {
        performAndAppendCompositeRestoringSelection(restoreSelection) {
            performAndAddStep(action)
        }
    }

    override fun performAndMergeOrAppend(
        merge: (UndoRedoAction<FitEditorUndoRedoContext>) -> Pair<UndoRedoAction<FitEditorUndoRedoContext>, Boolean>,
    ) {
        // No selection step or error wrapping is added here; the delegate decides whether to merge
        // or append.
        runBlocking {
            delegate.performAndMergeOrAppend(merge)
        }
    }

    override fun performAndAppendComposite(
        restoreSelection: Boolean,
        block: suspend CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit
    ) {
        performAndAppendCompositeRestoringSelection(restoreSelection, block)
    }

    private fun performAndAppendCompositeRestoringSelection(
        restoreSelection: Boolean,
        block: suspend CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit
    ) {
        runBlocking {
            delegate.performAndAppendComposite {
                // The selection step is added before any step from block, so it is recorded first
                // in the composite.
                val scope = exceptionCatchingCompositeUndoRedoScope(this)
                if (restoreSelection)
                    scope.performAndAddStep(restoreSelectionAction())
                scope.block()
            }
        }
    }

    /**
     * Records without performing and without the error-catching wrapper; with restoreSelection the
     * selection step and action are joined by undoRedoTogether.
     */
    override fun append(action: UndoRedoAction<FitEditorUndoRedoContext>, restoreSelection: Boolean) {
        delegate.append(
            if (restoreSelection) undoRedoTogether(
                restoreSelectionAction(),
                action
            ) else action
        )
    }

    private fun exceptionCatchingCompositeUndoRedoScope(delegateScope: CompositeUndoRedoScope<FitEditorUndoRedoContext>): CompositeUndoRedoScope<FitEditorUndoRedoContext> {
        return object : CompositeUndoRedoScope<FitEditorUndoRedoContext> {
            /**
             * Only FitEditorUndoRedoActionFailed is caught: its message is shown and the step
             * still counts as added, so later steps in the block keep running; other exceptions
             * propagate.
             */
            override suspend fun performAndAddStep(action: UndoRedoAction<FitEditorUndoRedoContext>) {
                delegateScope.performAndAddStep(
                    object : UndoRedoAction<FitEditorUndoRedoContext> {
                        override suspend fun perform(ctx: FitEditorUndoRedoContext) {
                            try {
                                action.perform(ctx)
                            } catch (err: FitEditorUndoRedoActionFailed) {
                                ctx.showError(err.errorMessage)
                            }
                        }

                        override suspend fun revert(ctx: FitEditorUndoRedoContext) {
                            try {
                                action.revert(ctx)
                            } catch (err: FitEditorUndoRedoActionFailed) {
                                ctx.showError(err.errorMessage)
                            }
                        }
                    }
                )
            }
        }
    }
}
