/*
 * Exposes the queue's undo as a suspend action for a shortcut.
 */
package ixlavik.ui.fiteditor

import kotlinx.coroutines.CoroutineScope
import ixlavik.utils.UndoRedoQueue

internal fun undoShortcut(undoRedoQueue: UndoRedoQueue<*>): suspend CoroutineScope.() -> Unit = {
    undoRedoQueue.undo()
}
