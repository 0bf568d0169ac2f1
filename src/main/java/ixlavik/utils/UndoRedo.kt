package ixlavik.utils

fun <C> undoRedoTogether(
    action1: UndoRedoAction<in C>?,
    action2: UndoRedoAction<in C>?,
    action3: UndoRedoAction<in C>? = null,
): UndoRedoAction<C> = object : UndoRedoAction<C> {
    override suspend fun perform(context: C) {
        action1?.perform(context)
        action2?.perform(context)
        action3?.perform(context)
    }

    // Reverts run in reverse order, so each action is undone after any later action that may
    // depend on its effect; null actions are skipped.
    override suspend fun revert(context: C) {
        action3?.revert(context)
        action2?.revert(context)
        action1?.revert(context)
    }
}

fun <C> groupUndoRedoActions(actions: List<UndoRedoAction<in C>>): UndoRedoAction<C> = object : UndoRedoAction<C> {
    override suspend fun perform(context: C) {
        actions.forEach { it.perform(context) }
    }

    override suspend fun revert(context: C) {
        // Reverts run in reverse order so each action is undone after any later action that may
        // depend on its effect.
        actions.asReversed().forEach { it.revert(context) }
    }
}

/**
 * An undoable change, performed and reverted in a context of type [C].
 */
interface UndoRedoAction<in C> {
    suspend fun perform(ctx: C)
    suspend fun revert(ctx: C)
}

/**
 * A history of performed actions, which [undo] and [redo] walk back and forth. Actions run in the
 * context returned by [context] at the time they run.
 */
class UndoRedoQueue<C>(private val context: () -> C) {
    private val actions = mutableListOf<UndoRedoAction<C>>()

    /**
     * The number of actions that are currently performed; the actions after them can be redone.
     */
    private var performedCount = 0

    interface CompositeUndoRedoScope<C> {
        suspend fun performAndAddStep(action: UndoRedoAction<C>)
    }

    /**
     * Appends an already performed action, dropping the actions that could be redone.
     */
    fun append(action: UndoRedoAction<C>) {
        actions.removeTailFrom(performedCount)
        actions.add(action)
        performedCount = actions.size
    }

    suspend fun performAndAppend(action: UndoRedoAction<C>) {
        action.perform(context())
        append(action)
    }

    /**
     * [merge] gets the last performed action (or one that does nothing, if there is none) and
     * returns the action to keep and whether it replaces the last one. A replacing action is
     * performed after the last one is reverted.
     */
    suspend fun performAndMergeOrAppend(merge: (UndoRedoAction<C>) -> Pair<UndoRedoAction<C>, Boolean>) {
        val last = if (performedCount > 0) actions[performedCount - 1] else null
        val (action, replaces) = merge(last ?: undoRedoTogether<C>(null, null))
        val ctx = context()
        if (replaces && (last != null)) {
            last.revert(ctx)
            action.perform(ctx)
            actions.removeTailFrom(performedCount - 1)
            actions.add(action)
            performedCount = actions.size
        } else {
            action.perform(ctx)
            append(action)
        }
    }

    /**
     * Performs the steps that [block] adds, and appends them as one action, which is reverted by
     * reverting the steps in reverse order.
     */
    suspend fun performAndAppendComposite(block: suspend CompositeUndoRedoScope<C>.() -> Unit) {
        val steps = mutableListOf<UndoRedoAction<C>>()
        val scope = object : CompositeUndoRedoScope<C> {
            override suspend fun performAndAddStep(action: UndoRedoAction<C>) {
                action.perform(context())
                steps.add(action)
            }
        }
        try {
            scope.block()
        } finally {
            if (steps.isNotEmpty())
                append(groupUndoRedoActions(steps))
        }
    }

    suspend fun undo() {
        if (performedCount == 0) return
        performedCount -= 1
        actions[performedCount].revert(context())
    }

    suspend fun redo() {
        if (performedCount == actions.size) return
        actions[performedCount].perform(context())
        performedCount += 1
    }
}
