/*
 * Exception carrying the message of a failed fit-editor undo/redo action.
 */
package ixlavik.ui.fiteditor

class FitEditorUndoRedoActionFailed(val errorMessage: String) : Exception(errorMessage)
