/*
 * Wraps the queue's redo as a suspend action for a shortcut.
 */
package ixlavik.ui.fiteditor

import kotlinx.coroutines.CoroutineScope
import ixlavik.utils.UndoRedoQueue

internal fun redoShortcut(undoRedoQueue: UndoRedoQueue<*>): suspend CoroutineScope.() -> Unit = {
    undoRedoQueue.redo()
}
