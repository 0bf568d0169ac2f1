/*
 * Adapts UndoRedoAction for actions that need no context: ctx is ignored and the work goes to
 * plainPerform and plainRevert.
 */
package ixlavik.utils

abstract class PlainUndoRedoAction : UndoRedoAction<Any?> {
    override suspend fun perform(ctx: Any?) {
        plainPerform()
    }

    override suspend fun revert(ctx: Any?) {
        plainRevert()
    }

    abstract suspend fun plainPerform()

    abstract suspend fun plainRevert()
}
