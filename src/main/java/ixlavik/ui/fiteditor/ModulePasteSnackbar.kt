/*
 * Shows a paste failure in the snackbar, with the module type's name in parentheses.
 */
package ixlavik.ui.fiteditor

import compose.widgets.SnackbarHostState

import eve.data.types.ModuleType

suspend fun SnackbarHostState.showModulePasteError(
    errorMessage: String,
    moduleType: ModuleType,
) {
    showSnackbar(
        message = "$errorMessage (${moduleType.name})"
    )
}
