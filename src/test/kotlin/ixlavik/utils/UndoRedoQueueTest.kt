/*
 * Tests UndoRedoQueue on a StringBuilder: composite actions, undo and redo, dropping what could be
 * redone, and merging into the last action. Each undo or redo reverts or performs one whole queue
 * entry, however many steps it holds.
 */
package ixlavik.utils

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class UndoRedoQueueTest {
    private class Append(val text: String) : UndoRedoAction<StringBuilder> {
        override suspend fun perform(ctx: StringBuilder) { ctx.append(text) }
        /**
         * Removes the last text.length characters, so undoing is only correct while this text is
         * still at the end.
         */
        override suspend fun revert(ctx: StringBuilder) { ctx.setLength(ctx.length - text.length) }
    }

    /** Replaces the whole text, and puts back what it replaced. */
    private class Replace(val text: String) : UndoRedoAction<StringBuilder> {
        private var replaced = ""
        /**
         * Saves the text it replaces at perform time, so revert puts back whatever was there when
         * it last ran.
         */
        override suspend fun perform(ctx: StringBuilder) { replaced = ctx.toString(); ctx.setLength(0); ctx.append(text) }
        override suspend fun revert(ctx: StringBuilder) { ctx.setLength(0); ctx.append(replaced) }
    }

    @Test
    fun `undo and redo of a composite action`() = runBlocking {
        val text = StringBuilder()
        val queue = UndoRedoQueue { text }
        // Both steps make one queue entry: the first undo removes "c", the second removes "ab"
        // together.
        queue.performAndAppendComposite {
            performAndAddStep(Append("a"))
            performAndAddStep(Append("b"))
        }
        queue.performAndAppendComposite { performAndAddStep(Append("c")) }
        assertEquals("abc", text.toString())
        queue.undo()
        queue.undo()
        assertEquals("", text.toString())
        queue.undo()  // nothing left to undo
        queue.redo()
        assertEquals("ab", text.toString())
        // A new action drops what could be redone.
        queue.performAndAppendComposite { performAndAddStep(Append("d")) }
        // Redo does nothing, because appending "d" dropped the undone "c".
        queue.redo()
        assertEquals("abd", text.toString())

        // Actions done together are undone last one first
        queue.performAndAppend(undoRedoTogether(Replace("x"), Replace("y")))
        assertEquals("y", text.toString())
        // Reverting y puts back "x", then reverting x puts back "abd".
        queue.undo()
        assertEquals("abd", text.toString())
    }

    @Test
    fun `a merged action replaces the last one`() = runBlocking {
        val text = StringBuilder()
        val queue = UndoRedoQueue { text }
        queue.performAndMergeOrAppend { Append("x") to false }
        // Returning true merges with the last action instead of appending; one undo then clears
        // "xy" entirely, so only one entry is left.
        queue.performAndMergeOrAppend { last -> Append((last as Append).text + "y") to true }
        assertEquals("xy", text.toString())
        queue.undo()
        assertEquals("", text.toString())
    }
}
