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

    // Reverts run in the same order as perform, not reversed; null actions are skipped.
    override suspend fun revert(context: C) {
        action1?.revert(context)
        action2?.revert(context)
        action3?.revert(context)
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
